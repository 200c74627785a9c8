package oracle.ias.cache;

/**
 * Thrown when the object cannot be loaded this way.
 */
public class LoadConflictException extends CacheException {

    public LoadConflictException(String msg) {
        super(msg);
    }
}
