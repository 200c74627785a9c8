package oracle.ias.cache;

/**
 * Thrown when the object is not in the cache and could not be loaded.
 */
public class ObjectNotFoundException extends CacheException {

    public ObjectNotFoundException() {
        super();
    }

    public ObjectNotFoundException(String msg) {
        super(msg);
    }

    /**
     * base is the underlying failure, handed to CacheException with msg.
     */
    public ObjectNotFoundException(String msg, Exception base) {
        super(msg, base);
    }
}
