package oracle.ias.cache;

/**
 * Thrown when a loader helper was called while the object is not being loaded.
 */
public class CallbackException extends CacheException {

    /**
     * A loader helper was called outside a load.
     */
    public CallbackException() {
        super();
    }
}
