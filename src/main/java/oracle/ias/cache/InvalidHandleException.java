package oracle.ias.cache;

/**
 * Thrown when the cache access object is closed or its region is gone.
 */
public class InvalidHandleException extends CacheException {

    /**
     * The message describes the closed handle or missing region.
     */
    public InvalidHandleException(String msg) {
        super(msg);
    }
}
