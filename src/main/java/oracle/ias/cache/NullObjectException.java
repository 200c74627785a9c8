package oracle.ias.cache;

/**
 * Thrown when a null object was given where a value is required.
 */
public class NullObjectException extends CacheException {

    /**
     * Only a message is kept; no constructor here takes a cause.
     */
    public NullObjectException(String msg) {
        super(msg);
    }
}
