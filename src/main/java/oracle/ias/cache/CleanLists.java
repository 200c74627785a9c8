package oracle.ias.cache;

/**
 * Snapshot of a group's children: their slots and the ids they had when taken.
 */
class CleanLists {
  Mdslot[] slots;
  /**
   * ids[i] is the id that slots[i] had when the snapshot was taken.
   */
  long[] ids;

  CleanLists(Mdslot[] slots, long[] ids) {
    this.slots = slots;
    this.ids = ids;
  }
}
