package oracle.ias.cache;

import java.util.Enumeration;

/** This is the main class for the Java cache. It contains the static routines for opening,
    initializing, inspecting, invalidating, destroying and closing the cache.
*/
public class Cache {

  /** This is the method used to initialize the cache, any of the objects referenced after this method
      is called  have been been initialized to the proper reference in cache memory.
  */
  public static void open() throws CacheException {
    // Uses the fixed name javacache.properties, the same file CacheAttributes treats as the cache
    // configuration.
    CacheInternal.open("javacache.properties");
  }

  /**
   * This is the method used to initialize the cache, any of the objects referenced after this method
   * is called  have been been initialized to the proper reference in cache memory.
   * @param configName name of the configuration file
   * @exception CacheException if the cache cannot be opened
   */
  public static void open(String configName) throws CacheException {
    CacheInternal.open(configName);
  }

  /**
   * This method is used by only advanced users who want to init a cache with all its attributes
   */
  public static void init(CacheAttributes attr) throws CacheException {
    try {
      // Any failure, checked or runtime, is wrapped so callers only ever see a CacheException.
      CacheInternal.init(attr);
    }
    catch (Exception anyException) {
      // The method name is passed so the wrapped exception records where it came from.
      throw exceptionHandler("Cache.init",anyException);  
    }

  }

  /**
   * This is a method to close the Cache.
   */
  public static void close() {
    CacheInternal.close();
  }

  /**
   * This is a method to get the current Cache attributes.
   */
  public static CacheAttributes getAttributes() throws CacheNotAvailableException {
    return CacheInternal.getAttributes();
  }

  /**
   * This method returns the current number of objects in cache (both in memory and on disk).
   */
  public static int getObjectCount() throws CacheNotAvailableException {
    return CacheInternal.getObjectCount();
  }

  /**
   * This method returns the total number of bytes in cache as measured by the serialized size of
   * each object. On disk objects have a directory etc that obviously is not counted in the size
   * total.
   */
  public static long getCacheSize() throws CacheNotAvailableException {
    return CacheInternal.getCacheSize();
  }

  /**
   * This method returns the number of bytes used to store cache objects on the local virtual machine
   * exclusive of objects in distributed cache.
   */
  public static long getLocalDiskCacheSize() throws CacheNotAvailableException {
    return CacheInternal.getLocalDiskCacheSize();
  }

  /**
   * This method returns the number of bytes used to store cache objects in distributed cache.
   */
  public static long getDistributedDiskCacheSize() throws CacheNotAvailableException {
    return CacheInternal.getDistributedDiskCacheSize();
  }

  /**
   * This method allows the caller to change any of the cache attributes of a running cache.
   * <b>You should never call this method with out first calling Cache.getAttributes() </b>
   * This ensures that you get a list with the current values and then modify the attribute that you
   * want to modify.
   */
  public static void resetAttributes(CacheAttributes attr) throws CacheNotAvailableException {
    // The whole attribute set is applied, so fields the caller left unset replace the running
    // values; start from getAttributes().
    CacheInternal.resetAttributes(attr);
  }

  /**
   * This method behaves like <code>invalidate(false)</code>
   */
  public static void invalidate()  throws CacheException {
    try {
      // The no-argument form passes true, so it invalidates on every node, the same as
      // invalidate(false).
      CacheInternal.globalInvalidate(true);
    }
    catch (Exception anyException) {
      throw exceptionHandler("Cache.invalidate",anyException);  
    }
  }

  /**
   * This method causes all nodes that have state and store ( such as disk cache, or distributed)
   * to remove, and invalidate any previously cached objects. After the invalidation all nodes in
   * the node list will be have the following default state:
   * <ul>
   * <li> All cache regions will contain <code>null</code> for <code>Serializable</code> objects.
   * <li> All referenced items in any cache region will be flushed ( on disk ) and removed from memory.
   * </ul>
   */
  public static void invalidate(boolean localOnly)  throws CacheException {
    try {
      // The flag is inverted here because globalInvalidate takes a "global" switch while callers
      // pass "local only".
      CacheInternal.globalInvalidate(!localOnly);
    }
    catch (Exception anyException) {
      throw exceptionHandler("Cache.invalidate",anyException);  
    }
  }

  /**
   * This method behaves like <code>Cache.destroy(false)</code>
   */
  public static void destroy()  throws CacheException {
    try {
      // The no-argument form passes true, so the destroy reaches every node, the same as
      // destroy(false).
      CacheInternal.globalDestroy(true);
    }
    catch (Exception anyException) {
      throw exceptionHandler("Cache.destroy",anyException);  
    }
  }

  /**
   * This method causes all nodes that have state and store ( such as disk cache, or distributed)
   * to remove, and delete any regions or disk or distributed cache. After the delete local regions
   * will no longer be usable. You must call init to re- create them. Invoking global delete removes all
   * of the meta data associated with the current cache. Care should be taken to ensure consistency when
   * calling this method. ( generally it should be used as the final cleanup of a virtual machine before
   * systems are shut down. )<p><b> If the local flag is false, then all the nodes in the node list will
   * be have all regions deleted, the disk cache deleted, any meta info removed, and the node list
   * itself element removed.</b>
   */
  public static void destroy(boolean localOnly)  throws CacheException {
    try {
      // The flag is inverted because globalDestroy takes a "global" switch while callers pass
      // "local only".
      CacheInternal.globalDestroy(!localOnly);
    }
    catch (Exception anyException) {
      throw exceptionHandler("Cache.destroy",anyException);  
    }
  }

 /**
  * Returns the cache version.
  */  
  public static String getVersion() {
    return CacheInternal.getVersion();
  }

  /**
   * This is a method for sending a dump of cache information to the log file.
   */
  public static void dump() {
    CacheInternal.dump();
  }

  /**  For internal use...  but can be used to verify init
   * @return boolean
   */  
  public static boolean isReady()  {    
    return CacheInternal.isReady();
  }
  
  /** 
   * Used to determine if the cache replicates  
   */
  public static boolean isDistributed() {
    return CacheInternal.isDistributed();
  }
  
  public static Enumeration listCacheObjects() {
    return CacheInternal.listCacheObjects();
  }
  
  /**
   * Lists the Cache object Ids stored in a particular cache region
   */
  public static Enumeration listCacheObjects(String regionId) {
    return CacheInternal.listCacheObjects(regionId);
  }
    
  public static void setLogSeverity(int severity) {
    CacheInternal.setSeverity(severity);  
  }

  /**
   * This is a method to return the cache Id.
   */
  public static int getCacheId() {
    // Reads the field directly, so the value reflects whatever CacheInternal holds at call time,
    // even before open.
    return CacheInternal.cacheId;
  }
  
  public static void updateStats() {
    CacheInternal.updateStats();  
  }
   
  public static String getCacheAddress() {
    // Returns the field directly; it may be null if the cache has not set an address yet.
    return CacheInternal.cacheAddress;
  }
  
  public static CacheAddress getCacheAddressObject()  throws CacheException  {   
    try {
      // Failures are wrapped so callers only ever see a CacheException.
      return CacheInternal.getLocalAddressObject();
    }
    catch (Exception anyException) {
      throw Cache.exceptionHandler("Cache.getCacheAddressObject",anyException);  
     }
  } 
  
  public static CacheHostInfo[] getActiveHostInfo()  throws CacheException {
    return CacheInternal.getActiveHostInfo();
  }
  
  public static CacheLogger getCacheLogger() {
    return CacheInternal.logger;
  }


 /**
  * Contains code to implement standard CacheException handling.
  */
  private static CacheException exceptionHandler(String method,Exception anyException) {
    // Prefixes the method name with the shared "exception in" text so every wrapped message has
    // the same form.
    return CacheInternal.exceptionHandler(CacheInternal.EXP_EXCEPTIONIN+" "+method, anyException);
  }

} // End Class Cache
