package oracle.ias.cache;

/**
  The exception thrown when the cache is destroyed
  for a sychronized object.
 */

public class SyncObjectDestroyedException extends CacheException {
    /**
     * Default constructor.
     */
    public SyncObjectDestroyedException() {
    }

    /**  Contructor. Creates an instance of <b>SyncObjectDestroyedException</b>
         with an error message string. The error message string is to be returned
         when the cache is destroyed for a sychronized object.
      @param reason The message string describing the reason.
    */
    public SyncObjectDestroyedException(String reason) {
        super(reason);
    }

    /**  Contructor. Creates an instance of <b>SyncObjectDestroyedException</b>
         with an error message string. The error message string is to be returned
         when the cache is destroyed for a sychronized object.
      @param reason The message string describing the reason.
      @param cause The exception that cause this exception.
    */
    public SyncObjectDestroyedException(String reason, Exception cause) {
        super(reason, cause);
    }
}
