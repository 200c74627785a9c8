/*
 * Checks whether a host is reachable by running a ping command and inspecting both its exit code
 * and its output. performQuery builds the command from the "Host", "PingLocation" and "Option"
 * inputs, runs it through CommandLineRun, and returns an Integer status. main runs a fixed Windows
 * ping the same way and prints the output, exit code and status for manual checking.
 */
package oracle.ias.repqueries;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixVectorOps;

public class IsHostAlive implements OiilQuery
{

    // Returns 0 if the host answers the ping, 1 if it does not, 2 if the ping could not be run.
    public Object performQuery(Vector inputs)
        throws OiilQueryException
    {
        String host = (String)retItem(inputs, "Host");
        String pingPath = (String)retItem(inputs, "PingLocation");
        String option = (String)retItem(inputs, "Option");
        String command = null;
        String separator = System.getProperty("file.separator");
        int pingStatus = 1;
        int exitCode = -1;
        // Without PingLocation, the command defaults to ping under /usr/sbin, built with the
        // platform separator. For example, on a Unix-like system host h1 with Option "-c 1"
        // becomes "/usr/sbin/ping h1 -c 1", because options are placed after the host.
        if(pingPath != null)
            command = pingPath + " " + host;
        else
            command = separator + "usr" + separator + "sbin" + separator + "ping " + host;
        if(option != null)
            command = command + " " + option;
        try
        {
            CommandLineRun commandlinerun = new CommandLineRun(command);
            commandlinerun.execute();
            exitCode = commandlinerun.getExitCode();
            // The output is lowercased before the search, so "Request Timed Out" in any case is
            // found.
            int timeoutIndex = commandlinerun.getOutLog().toString().toLowerCase().indexOf("request timed out");
            // A status of 0 requires exit code 0 and no timeout text in the output. A zero exit
            // code with a timeout line still counts as unreachable.
            if(exitCode == 0 && timeoutIndex == -1)
                pingStatus = 0;
            else
                pingStatus = 1;
        }
        catch(IOException ioexception)
        {
            pingStatus = 2;
        }
        catch(Exception exception) { }
        return new Integer(pingStatus);
    }

    /**
     * Returns null when param is not among the inputs; otherwise returns the found element's
     * object.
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
        // main needs no arguments, because the ping path and host are fixed here.
        String command = "c:\\windows\\system32\\ping.exe host01.example";
        System.out.println("cmd: " + command);
        int exitCode = -1;
        int pingStatus = 1;
        try
        {
            CommandLineRun commandlinerun = new CommandLineRun(command);
            commandlinerun.execute();
            StringWriter output = commandlinerun.getOutLog();
            exitCode = commandlinerun.getExitCode();
            System.out.println("output: " + output);
            System.out.println("exit code: " + exitCode);
            int timeoutIndex = output.toString().toLowerCase().indexOf("request timed out");
            System.out.println("idx :" + timeoutIndex);
            if(exitCode == 0 && timeoutIndex == -1)
                pingStatus = 0;
            else
                pingStatus = 1;
        }
        catch(IOException ioexception)
        {
            pingStatus = 2;
            System.out.println(ioexception);
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        System.out.println("Return Value: " + pingStatus);
    }
}
