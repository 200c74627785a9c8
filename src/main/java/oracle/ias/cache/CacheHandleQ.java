package oracle.ias.cache;

/**
 * Pool of CacheHandles, chained through CacheHandle.next. Handles of an earlier cache instance
 * are never pooled again.
 */
class CacheHandleQ {
  private static CacheHandle head;

  /**
   * Takes a pooled handle if there is one. next is cleared so the handle does not keep the rest of
   * the pool reachable.
   */
  static synchronized CacheHandle getHandle() {
    CacheHandle h = head;
    if (h == null) {
      h = new CacheHandle();
    }
    else {
      head = h.next;
      h.next = null;
    }
    h.free = false;
    return h;
  }

  /**
   * Releases what the handle holds and pools it if it belongs to the current cache instance.
   */
  static void releaseHandle(CacheHandle h) {
    h.releaseHandle();
    synchronized (CacheHandleQ.class) {
      // The free flag stops a handle released twice from being linked in twice. Handles of an
      // earlier cache instance are dropped.
      if (h.cacheInstance == CacheInternal.cacheInstance && !h.free) {
        h.free = true;
        h.next = head;
        head = h;
      }
    }
  }

  /**
   * Drops the pooled handles.
   */
  static synchronized void reset() {
    head = null;
  }
}
