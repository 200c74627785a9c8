/*
 * Looks up the host name of a cluster node for an installer query. performQuery reads the
 * "NodeName" input through retItem, builds the directory of the platform-specific installer
 * binaries under the installer scratch path, and asks ClusterInfo for that node's host name. Any
 * exception is printed to standard output, and the query then returns null instead of failing.
 * main runs the same lookup with a fixed node name and a fixed installer directory and prints the
 * result.
 */
package oracle.ias.repqueries;

import java.util.Vector;

import oracle.ops.mgmt.cluster.ClusterInfo;
import oracle.ops.mgmt.cluster.Version;
import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class GetClusterHostName implements OiilQuery
{

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String nodeName = (String)retItem(inputs, "NodeName");
        String hostName = null;
        String lsnodesPath = null;
        String separator = System.getProperty("file.separator");
        try
        {
            // The path is scratchPath/oui/bin/<platform directory>. If the
            // oracle.installer.scratchPath property is unset, string concatenation makes the
            // literal "null" its first segment.
            lsnodesPath = System.getProperty("oracle.installer.scratchPath") + separator + "oui" + separator + "bin" + separator + OiixPlatform.getCurrentPlatformDirectoryName();
            ClusterInfo clusterinfo = new ClusterInfo(lsnodesPath, Version.get92Version());
            hostName = clusterinfo.getHostName(nodeName);
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        return hostName;
    }

    /**
     * Finds param in inputs with OiixVectorOps.vectIndexOf. A result of -1 means the input is
     * absent and yields null; otherwise the element at that index is cast to
     * OiilActionInputElement and its object is returned.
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
        String nodeName = "node01.example";
        String lsnodesPath = null;
        String hostName = null;
        String separator = System.getProperty("file.separator");
        try
        {
            // The installer directory here is a fixed value, unlike performQuery, which reads it
            // from a system property.
            lsnodesPath = "/tmp/OraInstall2003-08-21_11-38-04AM" + separator + "oui" + separator + "bin" + separator + OiixPlatform.getCurrentPlatformDirectoryName();
            System.out.println(" pathToLsnodes " + lsnodesPath);
            ClusterInfo clusterinfo = new ClusterInfo(lsnodesPath, Version.get92Version());
            hostName = clusterinfo.getHostName(nodeName);
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        System.out.println("host :" + hostName);
    }
}
