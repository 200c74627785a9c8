package oracle.ias.cache;

/**
 * Thrown when a remote cache answered a request with a failure.
 */
public class ResponseFailedException extends CacheException {

    /**
     * Set only by the three-argument constructor. Otherwise it stays null, which getCacheName
     * reports as unknown.
     */
    private String cacheName;

    public ResponseFailedException(String msg) {
        super(msg);
    }

    public ResponseFailedException(String msg, Exception base) {
        super(msg, base);
    }

    public ResponseFailedException(String msg, Exception base, String cacheName) {
        super(msg, base);
        this.cacheName = cacheName;
    }

    /**
     * @return the name of the cache that failed, or null if unknown
     */
    public String getCacheName() {
        return cacheName;
    }
}
