/*
 * Returns the name of the install session's top-level component. It takes the "compInstallation"
 * input, reads the context variable keyed by OiicSessionContext.TOPLEVEL_COMPONENT_ID, and returns
 * the name of the OiiiCompInstallID stored in that variable. Any failure along this chain is
 * printed and yields null.
 */
package oracle.ias.repqueries;

import java.util.Vector;

import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiis.OiisCompInstallation;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class GetTopLevelComp implements OiilQuery
{

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String topLevelCompStr = null;
        try
        {
            // retItem is called inside the try, so a missing input leads to a NullPointerException
            // on the next line, which is then caught and printed.
            OiisCompInstallation compInstallation = (OiisCompInstallation)retItem(inputs, "compInstallation");
            OiisVariable topLevelComp = compInstallation.getContext().getVariable(OiicSessionContext.TOPLEVEL_COMPONENT_ID);
            // The variable's value must be an OiiiCompInstallID. Any other type raises a
            // ClassCastException, which is also caught.
            OiiiCompInstallID topLevelCompId = (OiiiCompInstallID)topLevelComp.getValue();
            topLevelCompStr = topLevelCompId.getName();
        } catch (Exception e) {
            System.out.println(e);
        }
        return topLevelCompStr;
    }

    /**
     * Returns the object of the input element found for param, or null when vectIndexOf gives -1.
     */
    Object retItem(Vector inputs, String param)
    {
        int index;
        if((index = OiixVectorOps.vectIndexOf(inputs, param)) == -1)
            return null;
        OiilActionInputElement element = (OiilActionInputElement)inputs.elementAt(index);
        return element.getObject();
    }
    public static void main(String args[])
    {
    }
}
