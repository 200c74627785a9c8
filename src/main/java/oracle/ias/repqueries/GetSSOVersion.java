/*
 * Returns a version string obtained from RepositoryQueries.getSSOVersion, called with the
 * directory host, port, credentials and SSL flag from the query inputs. Any exception is
 * swallowed, so the caller gets null both on failure and when no version is found.
 */
package oracle.ias.repqueries;

import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class GetSSOVersion implements OiilQuery
{

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String oidHost = (String)retItem(inputs, "oidHost");
        String oidPort = (String)retItem(inputs, "oidPort");
        String oidUser = (String)retItem(inputs, "oidUser");
        String oidPassword = (String)retItem(inputs, "oidPassword");
        // The casts on these lines run outside the try, so an input of the wrong type throws
        // instead of returning null.
        Boolean useSSL = (Boolean)retItem(inputs, "useSSL");
        String ssoVersion = null;
        try
        {
            ssoVersion = new RepositoryQueries().getSSOVersion(oidHost, oidPort, oidUser, oidPassword, useSSL);
        }
        catch(Exception exception) { }
        return ssoVersion;
    }

    /**
     * Returns null for an absent param, otherwise the object held by the matching input element.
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
