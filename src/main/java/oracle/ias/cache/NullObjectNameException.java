package oracle.ias.cache;

/**
 * Thrown when an object, group or region name is null.
 */
public class NullObjectNameException extends CacheException {

    /**
     * One exception covers null object, group and region names alike.
     */
    public NullObjectNameException(String msg) {
        super(msg);
    }
}
