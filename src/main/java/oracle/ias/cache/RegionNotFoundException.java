package oracle.ias.cache;

/**
 * Thrown when the region does not exist.
 */
public class RegionNotFoundException extends CacheException {

    /**
     * This form carries no region name.
     */
    public RegionNotFoundException() {
        super();
    }

    public RegionNotFoundException(String msg) {
        super(msg);
    }
}
