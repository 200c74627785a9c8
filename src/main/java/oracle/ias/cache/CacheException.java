package oracle.ias.cache;

/**
 * Base class of every exception thrown by the cache. It may wrap a base
 * exception and carry an informational message added by the cache.
 */
public class CacheException extends Exception {

    /** The wrapped exception, or null. */
    protected Exception base;

    /**
     * When set, this prefixes the message.
     */
    private String infoMsg;

    private boolean logged;

    public CacheException() {
        super();
    }

    public CacheException(String msg) {
        super(msg);
    }

    public CacheException(String msg, Exception base) {
        super(msg);
        this.base = base;
    }

    /**
     * @return the wrapped exception, or null
     */
    public Exception getBaseException() {
        return base;
    }

    /**
     * The base exception is reported as the cause, so printStackTrace prints it too.
     */
    public Throwable getCause() {
        return base;
    }

    /**
     * @return the informational message, followed by this exception's own message or, when it
     *         has none, the base exception's
     */
    public String getMessage() {
        // For example, info "put failed", no own message and base IOException("x") give "put
        // failed: java.io.IOException: x".
        String msg = super.getMessage();
        if (msg == null && base != null) {
            msg = base.toString();
        }
        if (infoMsg == null) {
            return msg;
        }
        return msg == null ? infoMsg : infoMsg + ": " + msg;
    }

    boolean logged() {
        return logged;
    }

    /**
     * Set once the exception has been logged.
     */
    void setLogged() {
        logged = true;
    }

    void setInfoMsg(String msg) {
        infoMsg = msg;
    }
}
