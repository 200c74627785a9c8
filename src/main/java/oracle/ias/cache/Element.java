package oracle.ias.cache;

/**
 * Node of a SlotTree: the hash key, the tree links by element id (0 is the empty link), the
 * element's own id and its slot.
 */
class Element {
  int key;
  int lt;
  int gte;
  int parent;
  int elid;
  Mdslot slot;

  Element() {
  }

  /**
   * Shared by printElement and dump, so console and trace output show the same fields.
   */
  private String describe() {
    return "key=" + key + " lt=" + lt + " gte=" + gte + " parent=" + parent + " elid=" + elid;
  }

  void printElement() {
    System.out.print(describe() + " ");
  }

  void dump() {
    CacheInternal.trace("  " + describe());
  }
}
