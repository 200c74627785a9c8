package oracle.ias.cache;

/**
 * Entry of a group's child list: the child's id (0 when the entry is free) and its slot.
 */
class Child {
  /**
   * 0 marks a free entry.
   */
  long id;
  Mdslot slot;

  Child() {
  }
}
