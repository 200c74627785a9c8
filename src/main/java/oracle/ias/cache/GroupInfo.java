package oracle.ias.cache;

/**
 * Parent group id and child index of a released group, used to detach it from its parent.
 */
class GroupInfo {
  long id;
  /**
   * Position of the group in its parent's child list.
   */
  int index;

  GroupInfo(long id, int index) {
    this.id = id;
    this.index = index;
  }
}
