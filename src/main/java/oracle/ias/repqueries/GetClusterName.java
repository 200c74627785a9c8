package oracle.ias.repqueries;

import java.io.File;
import java.io.StringWriter;
import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class GetClusterName implements OiilQuery {

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        inputs.elements();
        String oracleHome = (String)retItem(inputs, "OracleHome");
        String clusterName = "";
        String separator = File.separator;
        String command = (new StringBuffer(String.valueOf(oracleHome))).append(separator).append("dcm").append(separator).append("bin").append(separator).append("dcmctl whichcluster").toString();
        try
        {
            CommandLineRun commandlinerun = new CommandLineRun(command);
            commandlinerun.execute();
            StringWriter output = commandlinerun.getOutLog();
            clusterName = output.toString().trim();
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        return clusterName;
    }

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
        String oracleHome = args[0];
        String clusterName = "";
        String separator = File.separator;
        String command = (new StringBuffer(String.valueOf(oracleHome))).append(separator).append("dcm").append(separator).append("bin").append(separator).append("dcmctl whichcluster").toString();
        try
        {
            CommandLineRun commandlinerun = new CommandLineRun(command);
            commandlinerun.execute();
            StringWriter output = commandlinerun.getOutLog();
            clusterName = output.toString().trim();
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        System.out.println(new StringBuffer("clustername : ").append(clusterName).toString());
    }
}
