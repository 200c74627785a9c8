package oracle.ias.cache;

/**
 *  DiskCacheException describes exceptions from the disk cache.
 *
 *  This exception currently has no member functions.
 */
public class DiskCacheException extends CacheException {

  /**
   *  Null constructor for DiskCacheException.
   */
  public DiskCacheException () {
     super();
     // base holds the wrapped cause; it is null when there is none.
     base = null;
  }

  public DiskCacheException(String msg) {
     super(msg);
     base = null;
  }

  public DiskCacheException(String msg, Exception exp) {
     super(msg);
     // The cause is kept in base rather than passed to super.
     this.base = exp;
  }
}
