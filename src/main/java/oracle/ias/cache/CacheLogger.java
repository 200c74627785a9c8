package oracle.ias.cache;

/**
 * Base class of the cache loggers. The class named by the <code>logger</code>
 * configuration item is created by name, so a subclass needs a public
 * no-arg constructor. A message of a given level is logged when the level
 * is at or below the severity; the levels match those of the group layer.
 */
public abstract class CacheLogger {

    /**
     * OFF is below every level, so with severity OFF no named level is logged.
     */
    public static final int OFF = -1;
    public static final int FATAL = 0;
    public static final int ERROR = 3;
    public static final int DEFAULT = 4;
    public static final int WARNING = 6;
    public static final int TRACE = 7;
    public static final int INFO = 10;
    public static final int DEBUG = 15;

    /**
     * NAMES and LEVELS are parallel arrays; entry i of one must match entry i of the other.
     */
    private static final String[] NAMES = {"OFF", "FATAL", "ERROR", "DEFAULT",
        "WARNING", "TRACE", "INFO", "DEBUG"};
    private static final int[] LEVELS = {OFF, FATAL, ERROR, DEFAULT, WARNING,
        TRACE, INFO, DEBUG};

    /** current severity */
    protected int severity = DEFAULT;

    /**
     * Prepares the logger.
     *
     * @param logFileName the log file, or null
     * @param severity the initial severity
     */
    public abstract void init(String logFileName, int severity)
        throws CacheException;

    public abstract void log(String msg);

    public abstract void log(String msg, Throwable t);

    public abstract void flush();

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    /** true if a message of this level is to be logged */
    public boolean shouldLog(int level) {
        // For example, with severity WARNING (6), ERROR (3) is logged and INFO (10) is not.
        return level <= severity;
    }

    /**
     * Parses a severity given by name (any case) or as a number.
     *
     * @exception NumberFormatException for an unknown name
     */
    public static int parseLogSeverity(String s) {
        // Names are tried first, in any case, then a number. " warning " gives 6 and "12" gives
        // 12.
        s = s.trim();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(s)) {
                return LEVELS[i];
            }
        }
        return Integer.parseInt(s);
    }

    /** Returns the name of a severity, or the number when it has none. */
    public static String severityToString(int severity) {
        // A number without a name is returned as digits; for example, 5 gives "5".
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == severity) {
                return NAMES[i];
            }
        }
        return String.valueOf(severity);
    }
}
