package oracle.ias.cache;

/**
 * Thrown when a group definition would form a loop.
 */
public class GroupNameException extends CacheException {

    /**
     * Carries only a message, with no cause.
     */
    public GroupNameException(String msg) {
        super(msg);
    }
}
