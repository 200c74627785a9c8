package oracle.ias.cache;

/**
 * Creates the instances of a cached pool; see CacheAccess.createPool.
 */
public abstract class PoolInstanceFactory {

    /**
     * @return a new instance for the pool
     */
    public abstract Object createInstance() throws CacheException;
}
