package oracle.ias.cache;

/**
 * Thrown when the object does not fit into the cache.
 */
public class CacheFullException extends CacheException {

    /**
     * The object does not fit, even after eviction.
     */
    public CacheFullException(String msg) {
        super(msg);
    }
}
