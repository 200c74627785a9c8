package oracle.ias.repqueries;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Runs one command line (program and arguments separated by spaces) and keeps its exit code and its standard
 * output; standard error is drained apart so that neither pipe can block the child.
 */
public class CommandLineRun
{

    private String command;
    /**
     * -1 until execute returns normally. It stays -1 if exec or the wait throws.
     */
    private int exitCode = -1;
    private StringWriter outLog = new StringWriter();

    public CommandLineRun(String command)
    {
        this.command = command;
    }

    public void execute()
        throws IOException, InterruptedException
    {
        // Runtime.exec splits the line on whitespace and does not honour quotes, so no argument
        // can contain a space.
        Process process = Runtime.getRuntime().exec(command);
        // Closing stdin gives a child that reads input an end of file instead of a wait.
        process.getOutputStream().close();
        Thread out = drain(process.getInputStream(), outLog);
        // Error output is read and discarded, only so the child cannot block on a full pipe.
        Thread err = drain(process.getErrorStream(), new StringWriter());
        exitCode = process.waitFor();
        // Joined after waitFor, so outLog holds the whole output when execute returns.
        out.join();
        err.join();
    }

    public int getExitCode()
    {
        return exitCode;
    }

    public StringWriter getOutLog()
    {
        return outLog;
    }

    private static Thread drain(final InputStream in, final StringWriter log)
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    // Decodes with the platform default charset.
                    Reader reader = new InputStreamReader(in);
                    char buf[] = new char[1024];
                    // A read error ends the drain quietly. Output read so far stays in the log.
                    for(int n; (n = reader.read(buf)) != -1;)
                        log.write(buf, 0, n);
                    reader.close();
                }
                catch(IOException ioexception) { }
            }
        };
        thread.start();
        return thread;
    }
}
