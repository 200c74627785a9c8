// Stand-in for the installer host: the query plug-in interface it calls.
package oracle.sysman.oii.oiil;

import java.util.Vector;

public interface OiilQuery
{

    public Object performQuery(Vector inputs)
        throws OiilQueryException;
}
