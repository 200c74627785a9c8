package oracle.ias.cache;

/**
 * Thrown when the cache configuration cannot be parsed.
 */
public class CacheConfigParsingException extends CacheException {

    public CacheConfigParsingException(String msg) {
        super(msg);
    }

    /**
     * The file name becomes the message and the parser error the base.
     */
    public CacheConfigParsingException(String msg, Exception base) {
        super(msg, base);
    }
}
