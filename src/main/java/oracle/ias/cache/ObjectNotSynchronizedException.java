package oracle.ias.cache;

/**
 * Thrown when ownership was requested on an object that is not synchronized.
 */
public class ObjectNotSynchronizedException extends CacheException {

    /**
     * Only a message is kept, and there is no constructor with a cause.
     */
    public ObjectNotSynchronizedException(String msg) {
        super(msg);
    }
}
