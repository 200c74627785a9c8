package oracle.ias.cache;

/**
 * Name and object of one entry returned by CacheHandle.getNext.
 */
class ListObject {
  /**
   * Both are set by getNext; ListObjectsEnumeration returns only object.
   */
  Object name;
  Object object;

  ListObject() {
  }
}
