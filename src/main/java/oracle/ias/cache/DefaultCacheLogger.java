/*
 * Logs timestamped lines that carry the current thread's name. Output goes to System.err until
 * init is given a file, which is then opened for appending. Every method is synchronized, so lines
 * from different threads do not interleave and the shared date format is used by one thread at a
 * time.
 */
package oracle.ias.cache;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The built-in logger. It appends timestamped lines to the log file, or
 * writes them to System.err when no file name is given.
 */
public class DefaultCacheLogger extends CacheLogger {

    /**
     * Output goes to System.err with autoflush until init names a file.
     */
    private PrintWriter out = new PrintWriter(System.err, true);
    private final SimpleDateFormat fmt =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public DefaultCacheLogger() {
    }

    public synchronized void init(String logFileName, int severity)
        throws CacheException {
        // The severity is set before the file is opened, so it stays set even if the open fails.
        setSeverity(severity);
        if (logFileName != null) {
            try {
                // The second argument true appends to an existing file, and the writer's true
                // flushes on each println.
                out = new PrintWriter(new FileWriter(logFileName, true), true);
            } catch (IOException ex) {
                throw new CacheException("cannot open log file " +
                    logFileName, ex);
            }
        }
    }

    public synchronized void log(String msg) {
        out.println(fmt.format(new Date()) + " [" +
            Thread.currentThread().getName() + "] " + msg);
    }

    public synchronized void log(String msg, Throwable t) {
        // For example, log("x", t) writes "x " followed by t, then the stack trace to the same
        // writer.
        log((msg == null ? "" : msg + " ") + t);
        t.printStackTrace(out);
    }

    public synchronized void flush() {
        out.flush();
    }
}
