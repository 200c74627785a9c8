package oracle.ias.cache;

/**
 * Thrown when the caller lacks the permission for the operation.
 */
public class CachePermissionsException extends CacheException {

    public CachePermissionsException() {
        super();
    }

    /**
     * The caller lacks the permission.
     */
    public CachePermissionsException(String msg) {
        super(msg);
    }
}
