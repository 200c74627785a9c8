package oracle.ias.cache;

/**
 * Thrown when the cache is not open.
 */
public class CacheNotAvailableException extends CacheException {

    /**
     * The cache is not open.
     */
    public CacheNotAvailableException(String msg) {
        super(msg);
    }
}
