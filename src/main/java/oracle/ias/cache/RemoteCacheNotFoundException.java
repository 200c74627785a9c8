package oracle.ias.cache;

/**
 * Thrown when the named remote cache is not a member of the cluster.
 */
public class RemoteCacheNotFoundException extends CacheException {

    /**
     * msg is handed to CacheException, and no cause is kept.
     */
    public RemoteCacheNotFoundException(String msg) {
        super(msg);
    }
}
