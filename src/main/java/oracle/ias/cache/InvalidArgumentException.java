package oracle.ias.cache;

/**
 * Thrown when an argument is out of its allowed range.
 */
public class InvalidArgumentException extends CacheException {

    /**
     * Form without a message.
     */
    public InvalidArgumentException() {
        super();
    }

    public InvalidArgumentException(String msg) {
        super(msg);
    }
}
