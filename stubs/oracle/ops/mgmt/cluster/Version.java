// Stand-in for the cluster manager (oracle.ops.mgmt.cluster.*): a cluster software version.
package oracle.ops.mgmt.cluster;

public class Version
{

    private static final Version V92 = new Version();

    public static Version get92Version()
    {
        return V92;
    }

    public String toString()
    {
        return "9.2";
    }
}
