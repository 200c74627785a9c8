package oracle.ias.cache;

/**
 * Result of Bucket.findSlot: 2 loaded, 4 being loaded by another request, 8 the caller must load.
 */
class Flag {
  /**
   * Holds one of the values listed above, set by Bucket.findSlot.
   */
  long mask;

  Flag() {
  }
}
