/*
 * Returns a database connect string for a schema. It passes the directory host, SSL port and
 * credentials, the schema name, the connect format and the global database name from the query
 * inputs to RepositoryQueries.getDBConnect. Any failure is rethrown as an OiilQueryException that
 * carries the original exception's text.
 */
package oracle.ias.repqueries;

import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class GetDBConnect implements OiilQuery
{

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String oidHost = (String)retItem(inputs, "oidHost");
        // The port comes from the "oidSSLPort" input, not from "oidPort" as in the version and
        // list queries.
        String oidPort = (String)retItem(inputs, "oidSSLPort");
        String oidUser = (String)retItem(inputs, "oidUser");
        String oidPassword = (String)retItem(inputs, "oidPassword");
        String schemaName = (String)retItem(inputs, "SchemaName");
        String connectFormat = (String)retItem(inputs, "ConnectFormat");
        String dbName = (String)retItem(inputs, "GlobalDBName");
        String dbConnect = null;
        try
        {
            dbConnect = new RepositoryQueries().getDBConnect(oidHost, oidPort, oidUser, oidPassword, schemaName, connectFormat, dbName);
        }
        catch(Exception exception)
        {
            // Wrapping the failure gives the caller a query error instead of a null connect
            // string.
            throw new OiilQueryException("Exception", exception.toString());
        }
        return dbConnect;
    }

    /**
     * Returns the matching input element's object, or null when no element is found for param.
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
