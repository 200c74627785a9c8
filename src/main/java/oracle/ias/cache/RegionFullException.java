package oracle.ias.cache;

/**
 * Thrown when the region or group has reached its object or size limit.
 */
public class RegionFullException extends CacheFullException {

    /**
     * Callers catching CacheFullException also catch a full region.
     */
    public RegionFullException(String msg) {
        super(msg);
    }
}
