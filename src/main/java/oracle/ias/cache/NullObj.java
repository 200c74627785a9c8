package oracle.ias.cache;

import java.io.Serializable;

/**
 * Stands for a null value in the cache. All instances are equal, also after serialization.
 */
class NullObj implements Serializable {
  /**
   * Type-only equality and a constant hash keep deserialized copies equal.
   */
  public boolean equals(Object o) {
    return o instanceof NullObj;
  }

  public int hashCode() {
    return 0;
  }
}
