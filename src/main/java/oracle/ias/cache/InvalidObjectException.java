package oracle.ias.cache;

/**
 * Thrown when the object id is stale or the object is of the wrong kind.
 */
public class InvalidObjectException extends CacheException {

    /**
     * The message describes the stale id or wrong kind.
     */
    public InvalidObjectException(String msg) {
        super(msg);
    }
}
