package oracle.ias.cache;

/**
 * State of one CacheHandle.loadList call: the slots locked for loading (null after the last one)
 * and the loader findObject calls for each. The default loader passes the value a
 * CacheListLoader stored with setObject, which arrives as args, through unchanged.
 */
class ListLoadInfo {
  Mdslot[] slotList;
  boolean loadFromList;
  CacheLoader listLoader;

  ListLoadInfo(Object[] list, CacheHandle h) {
    // One slot per list entry, in list order.
    slotList = new Mdslot[list.length];
    loadFromList = false;
    listLoader = new CacheLoader() {
      // Ignores handle: the args are the loaded object.
      public Object load(Object handle, Object args) {
        return args;
      }
    };
  }
}
