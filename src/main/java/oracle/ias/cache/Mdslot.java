package oracle.ias.cache;

import java.util.Hashtable;

/**
 * Metadata record of one cached object, group, region or attribute slot. A slot stays with its
 * SlotTree element and is reused: free() clears it but keeps state and mdRecNum, which
 * Bucket.freeSlot still reads after the element is freed.
 */
class Mdslot {
  // identity
  Object name;
  String qualifier;
  String group;
  String parent;
  long objid;
  long oldObjid;
  long groupId;
  int mygId;
  int regionNumber;

  // state
  long state;
  int refcount;
  int kidCount;
  Object object;
  ObjectStatus objStatus;
  AggregateStatus aggStatus;
  Object loadLock;
  boolean isFile;
  boolean loaderInherit;
  boolean wasCounted;
  long oldSize;

  // attributes
  long timeToLive;
  long ttlInterval;
  long ttlDefaultInterval;
  long version;
  long idleTime;
  Hashtable userAttrs;
  ClassLoader userClassLoader;
  CacheLoader loader;
  CapacityPolicy capacityPolicy;
  CacheEventListener[] eventHandlers;
  boolean[] eventDefault;

  // groups
  Child[] children;
  BitMap childFreeMap;
  RegionCount[] regionCount;
  Hashtable lockTable;
  OwnerInfo ownerInfo;
  PoolMgr poolMgr;

  // disk
  String fileName;
  String path;
  int instNum;
  int mdRecNum;
  long overFlow;
  String extension;

  private static final String[] STATE_NAMES = {
    "FREE", "LOADED", "LOADING", "NEEDLOAD", "VALID", "UPDATEALL", "INMEMORY", "GROUP",
    "ONDISK", "DISTRIBUTE", "NEEDVERIFY", "REPLY", "DISKONLY", "DISKABLE", "MEMORY", "REPLACE",
    "ORIGINAL", "SYNCUP", "FINDONLY", "ATTRSET", "SYNCDEF", "NOWAIT", "TTLDESTROY", "WRITEONLY",
    "LOADER", "STREAM", "REMOTELOAD", "NOTDEFINED", "REGION", "DISABLED", "ALLOWNULL",
    "MEASURESIZE", "LISTLOAD", "INV_TIMEOUT", "INV_REMOVED"
  };

  Mdslot() {
    objStatus = new ObjectStatus();
    // free() never replaces loadLock, so threads synchronized on it keep the same monitor across
    // reuse.
    loadLock = new Object();
    // -1 is the initial value, and free() restores it rather than 0.
    overFlow = -1;
  }

  /**
   * Clears the slot for reuse and bumps the generation of objid, so stale ids no longer match.
   * state and mdRecNum are kept; findSlot overwrites state on reuse.
   */
  void free() {
    // Runs first, so the bumped id is based on the old one.
    objid = CacheHandle.updateid(objid);
    oldObjid = 0;
    name = null;
    qualifier = null;
    group = null;
    parent = null;
    object = null;
    groupId = 0;
    mygId = 0;
    regionNumber = 0;
    refcount = 0;
    kidCount = 0;
    // A new status object rather than a reset one, so a holder of the old object no longer sees
    // this slot's counts.
    objStatus = new ObjectStatus();
    isFile = false;
    loaderInherit = false;
    wasCounted = false;
    oldSize = 0;
    timeToLive = 0;
    ttlInterval = 0;
    ttlDefaultInterval = 0;
    version = 0;
    idleTime = 0;
    userAttrs = null;
    userClassLoader = null;
    loader = null;
    capacityPolicy = null;
    eventHandlers = null;
    eventDefault = null;
    children = null;
    childFreeMap = null;
    regionCount = null;
    lockTable = null;
    ownerInfo = null;
    poolMgr = null;
    fileName = null;
    path = null;
    instNum = 0;
    overFlow = -1;
    extension = null;
  }

  /**
   * Names the set bits of a state word, for logging.
   */
  static String getStateString(long state) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < STATE_NAMES.length; i++) {
      // Bit i is named by STATE_NAMES[i]; higher bits are not shown. For example, state 0x12 gives
      // LOADED|VALID, and 0 gives an empty string.
      if ((state & (1L << i)) != 0) {
        if (sb.length() > 0) sb.append('|');
        sb.append(STATE_NAMES[i]);
      }
    }
    return sb.toString();
  }

  private String describe() {
    return "name=" + name + " region=" + qualifier + " group=" + group +
        " objid=" + Long.toHexString(objid) + " state=" + getStateString(state) +
        " refcount=" + refcount + " kids=" + kidCount + " ttl=" + timeToLive +
        " idle=" + idleTime + " file=" + fileName + " rec=" + mdRecNum;
  }

  void printSlot() {
    System.out.print(describe());
  }

  void dump() {
    CacheInternal.trace("  " + describe());
  }
}
