/*
 * Retrieves the password of a schema in a named database through RepositoryQueries.getDBPassword.
 * It uses the directory host, SSL port, user and password, the schema name and the global database
 * name from the query inputs. A failure is rethrown as OiilQueryException with the cause's text,
 * so callers see an error rather than a null value.
 */
package oracle.ias.repqueries;

import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class GetDBPassword implements OiilQuery
{

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String oidHost = (String)retItem(inputs, "oidHost");
        // As in GetDBConnect, the port is read from "oidSSLPort".
        String oidPort = (String)retItem(inputs, "oidSSLPort");
        String oidUser = (String)retItem(inputs, "oidUser");
        String oidPassword = (String)retItem(inputs, "oidPassword");
        String schemaName = (String)retItem(inputs, "SchemaName");
        String dbName = (String)retItem(inputs, "GlobalDBName");
        String password = null;
        try
        {
            password = new RepositoryQueries().getDBPassword(oidHost, oidPort, oidUser, oidPassword, schemaName, dbName);
        }
        catch(Exception exception)
        {
            throw new OiilQueryException("Exception", exception.toString());
        }
        return password;
    }

    /**
     * Returns null when vectIndexOf gives -1, otherwise the object held by the input element at
     * that index.
     */
    Object retItem(Vector inputs, String param)
    {
        int index;
        if((index = OiixVectorOps.vectIndexOf(inputs, param)) == -1)
            return null;
        OiilActionInputElement element = (OiilActionInputElement)inputs.elementAt(index);
        return element.getObject();
    }
}
