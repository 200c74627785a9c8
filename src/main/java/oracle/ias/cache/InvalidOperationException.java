package oracle.ias.cache;

/**
 * Thrown when the operation is not allowed on this object.
 */
public class InvalidOperationException extends CacheException {

    /**
     * The message describes the refused operation.
     */
    public InvalidOperationException(String msg) {
        super(msg);
    }
}
