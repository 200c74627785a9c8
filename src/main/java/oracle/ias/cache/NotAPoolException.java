package oracle.ias.cache;

/**
 * Thrown when the named object is not a pool.
 */
public class NotAPoolException extends CacheException {

    /**
     * PoolAccess.getPool throws this when the named object holds no PoolMgr.
     */
    public NotAPoolException(String msg) {
        super(msg);
    }
}
