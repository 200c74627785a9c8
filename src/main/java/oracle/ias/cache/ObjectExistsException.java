package oracle.ias.cache;

/**
 * Thrown when the object already holds a value in the cache.
 */
public class ObjectExistsException extends CacheException {

    /**
     * This form carries no message; the String form adds one.
     */
    public ObjectExistsException() {
        super();
    }

    public ObjectExistsException(String msg) {
        super(msg);
    }
}
