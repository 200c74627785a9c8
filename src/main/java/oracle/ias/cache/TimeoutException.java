package oracle.ias.cache;

/**
 * Thrown when a wait for a lock or a response timed out.
 */
public class TimeoutException extends CacheException {

    /**
     * Carries no message: the timed-out wait is known only from the type.
     */
    public TimeoutException() {
        super();
    }
}
