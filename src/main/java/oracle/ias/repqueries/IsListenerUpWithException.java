/*
 * Runs the same listener probe as IsListenerUp but treats a running listener as invalid input,
 * throwing OiilQueryException with the key "InvalidInputException_name". When the listener is down
 * or the probe throws, it returns Boolean false, so false is the only value it ever returns.
 */
package oracle.ias.repqueries;

import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class IsListenerUpWithException implements OiilQuery
{

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String host = (String)retItem(inputs, "Host");
        String port = (String)retItem(inputs, "Port");
        String serviceName = (String)retItem(inputs, "ServiceName");
        boolean listenerUp = false;
        try
        {
            listenerUp = new RepositoryQueries().isListenerUp(host, port, serviceName);
        }
        catch(Exception exception) { }
        // An exception from the probe leaves listenerUp false and so falls through to the return,
        // not to the throw.
        if(listenerUp)
        {
            throw new OiilQueryException("InvalidInputException_name", "Listerner is up and running");
        } else
        {
            return new Boolean(listenerUp);
        }
    }

    /**
     * Returns null for an absent param, otherwise the object of the matching input element.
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
