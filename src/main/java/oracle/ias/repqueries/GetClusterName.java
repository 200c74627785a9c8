/*
 * Finds the name of the cluster that an installed home belongs to. It runs "dcmctl whichcluster"
 * from that home's dcm/bin directory and returns the command's trimmed standard output.
 * performQuery takes the home from the "OracleHome" input via retItem, while main takes it from
 * the first command-line argument and prints the result. On any exception the error is printed and
 * the name stays the empty string.
 */
package oracle.ias.repqueries;

import java.io.File;
import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class GetClusterName implements OiilQuery {

    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String oracleHome = (String)retItem(inputs, "OracleHome");
        String clusterName = "";
        String separator = File.separator;
        // Example: home /u01/app gives "/u01/app/dcm/bin/dcmctl whichcluster". An absent
        // OracleHome input makes the first segment the text "null".
        String command = oracleHome + separator + "dcm" + separator + "bin" + separator + "dcmctl whichcluster";
        try
        {
            CommandLineRun commandlinerun = new CommandLineRun(command);
            commandlinerun.execute();
            // trim strips leading and trailing whitespace, such as a line ending, from the
            // captured output, so only the name text is returned.
            clusterName = commandlinerun.getOutLog().toString().trim();
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        return clusterName;
    }

    /**
     * Returns the object of the input element found for param, or null when vectIndexOf reports
     * -1.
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
        // At least one argument is required; with none, this line throws
        // ArrayIndexOutOfBoundsException before any command runs.
        String oracleHome = args[0];
        String clusterName = "";
        String separator = File.separator;
        String command = oracleHome + separator + "dcm" + separator + "bin" + separator + "dcmctl whichcluster";
        try
        {
            CommandLineRun commandlinerun = new CommandLineRun(command);
            commandlinerun.execute();
            clusterName = commandlinerun.getOutLog().toString().trim();
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        System.out.println("clustername : " + clusterName);
    }
}
