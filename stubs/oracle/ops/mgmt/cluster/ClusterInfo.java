// Stand-in for the cluster manager (oracle.ops.mgmt.cluster.*): maps cluster node names to host names.
// It reads node=host lines from <lsnodesPath>/nodes.properties, a file of this stand-in only.
package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ClusterInfo
{

    private Properties nodes = new Properties();

    public ClusterInfo(String lsnodesPath, Version version)
        throws IOException
    {
        InputStream in = new FileInputStream(new File(lsnodesPath, "nodes.properties"));
        try
        {
            nodes.load(in);
        }
        finally
        {
            in.close();
        }
    }

    public String getHostName(String nodeName)
        throws Exception
    {
        String host = nodeName == null ? null : nodes.getProperty(nodeName);
        if(host == null)
            throw new Exception("unknown node " + nodeName);
        return host;
    }
}
