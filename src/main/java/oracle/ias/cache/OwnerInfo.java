package oracle.ias.cache;

/**
 * Lock record of a synchronized object. state: 0 not held, 1 held locally, 2 being requested
 * from the cluster, 3 owned here but idle.
 */
class OwnerInfo {
  Mdslot slot;
  CacheHandle lockHolder;
  int state;
  int lockWaiters;
  int localCount;
  boolean retry;
  Task remoteWaiter;
  ResponseList respList;

  OwnerInfo(Mdslot slot) {
    this.slot = slot;
  }

  /**
   * Keeps a response of the lock holder's updates until the lock is released.
   */
  void addResponse(Response r) {
    // The list is created on first use, so a lock whose holder sends no updates keeps none.
    if (respList == null) {
      respList = new ResponseList();
    }
    respList.addToReplyList(r);
  }
}
