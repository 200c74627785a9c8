// Stand-in for the installer host: a component installation and its session context.
package oracle.sysman.oii.oiis;

import oracle.sysman.oii.oiic.OiicSessionContext;

public class OiisCompInstallation
{

    private OiicSessionContext context;

    public OiisCompInstallation(OiicSessionContext context)
    {
        this.context = context;
    }

    public OiicSessionContext getContext()
    {
        return context;
    }
}
