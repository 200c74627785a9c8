// Stand-in for the installer host: the identity of an installed component.
package oracle.sysman.oii.oiii;

public class OiiiCompInstallID
{

    private String name;

    public OiiiCompInstallID(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
