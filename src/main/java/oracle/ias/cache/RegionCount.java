package oracle.ias.cache;

/**
 * Object count and size of one region or group with a limit. The counter array is shared with
 * the region's children, so every object added below the region is counted here too.
 */
class RegionCount {
  private long id;
  int count;
  int max;
  private long size;
  private long maxSize;

  RegionCount(long id, int maxCount, long maxSize) {
    this.id = id;
    this.max = maxCount;
    this.maxSize = maxSize;
  }

  long getId() {
    return id;
  }

  /**
   * Counts one more object of the given size; true if a limit is now exceeded.
   */
  synchronized boolean incNcheck(long size) {
    // The count is raised before the check, so an object that exceeds a limit stays counted until
    // dec.
    ++count;
    this.size += size;
    return check();
  }

  /**
   * True while a non-zero limit is exceeded.
   */
  synchronized boolean check() {
    // A limit of 0 means unlimited. For example, with max 10, a count of 11 exceeds it and 10 does
    // not.
    return (max > 0 && count > max) || (maxSize > 0 && size > maxSize);
  }

  synchronized void dec(long size) {
    --count;
    this.size -= size;
  }

  synchronized void resetMax(int max) {
    this.max = max;
  }

  synchronized void resetSize(long maxSize) {
    this.maxSize = maxSize;
  }
}
