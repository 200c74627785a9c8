package oracle.ias.cache;

/**
 * Thrown when the caller does not own the synchronized object.
 */
public class NotOwnerException extends CacheException {

    /**
     * Only a message is kept; no constructor here takes a cause.
     */
    public NotOwnerException(String msg) {
        super(msg);
    }
}
