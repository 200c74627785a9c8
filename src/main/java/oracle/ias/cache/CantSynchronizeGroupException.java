package oracle.ias.cache;

/**
 * Thrown when the group cannot be synchronized.
 */
public class CantSynchronizeGroupException extends CacheException {

    public CantSynchronizeGroupException() {
        super();
    }

    /**
     * The group could not be synchronized.
     */
    public CantSynchronizeGroupException(String msg) {
        super(msg);
    }
}
