// Stand-in for the installer host: lookup of a named input in the query's input Vector.
package oracle.sysman.oii.oiix;

import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;

public class OiixVectorOps
{

    public static int vectIndexOf(Vector v, String name)
    {
        for(int i = 0; i < v.size(); i++)
            if(v.elementAt(i) instanceof OiilActionInputElement && ((OiilActionInputElement)v.elementAt(i)).getName().equals(name))
                return i;
        return -1;
    }
}
