package oracle.ias.cache;

/**
 * Thrown when the object cannot be returned by get.
 */
public class NotARetrievableObjectException extends CacheException {

    /**
     * This form carries no message; the String form adds one.
     */
    public NotARetrievableObjectException() {
        super();
    }

    public NotARetrievableObjectException(String msg) {
        super(msg);
    }
}
