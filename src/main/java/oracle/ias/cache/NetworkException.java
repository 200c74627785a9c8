package oracle.ias.cache;

/**
 * Thrown when sending to or receiving from the cluster failed.
 */
public class NetworkException extends CacheException {

    /**
     * base is handed to CacheException together with msg.
     */
    public NetworkException(String msg) {
        super(msg);
    }

    public NetworkException(String msg, Exception base) {
        super(msg, base);
    }
}
