package oracle.ias.cache;

/**
 * Decides whether an object may be evicted when the cache or a region is
 * over capacity. The cache-wide policy is named by
 * <code>CacheAttributes.capacityPolicy</code>; a region or group policy is
 * set with <code>Attributes.setCapacityPolicy</code>. A subclass needs a
 * public no-arg constructor.
 */
public abstract class CapacityPolicy {

    /**
     * Cache-wide decision.
     *
     * @param victim status of the eviction candidate
     * @param stats aggregate status of the cache
     * @param now current time in milliseconds
     * @return true if the candidate may be evicted
     */
    public abstract boolean policy(ObjectStatus victim, AggregateStatus stats,
        long now) throws CacheException;

    /**
     * Region or group decision when a new object does not fit.
     *
     * @param newObject status of the object being added, or null
     * @return true if the candidate may be evicted
     */
    public abstract boolean policy(ObjectStatus victim,
        AggregateStatus regionStats, long now, ObjectStatus newObject)
        throws CacheException;

    /**
     * Delegates with the slot's status.
     */
    final boolean policy(Mdslot victim, AggregateStatus stats, long now)
        throws CacheException {
        return policy(victim.objStatus, stats, now);
    }

    final boolean policy(Mdslot victim, AggregateStatus regionStats, long now,
        Mdslot newObject) throws CacheException {
        // No new object is passed to the policy as null.
        return policy(victim.objStatus, regionStats, now,
            newObject == null ? null : newObject.objStatus);
    }
}
