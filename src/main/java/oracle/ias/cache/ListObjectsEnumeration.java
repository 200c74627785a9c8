/*
 * Yields objects for a fixed array of names: hasMoreElements asks the handle for each name in turn
 * and buffers the first object found, and nextElement returns and clears it.
 */
package oracle.ias.cache;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the objects of a snapshot of names. Names whose objects have gone since the
 * snapshot are skipped.
 */
class ListObjectsEnumeration implements Enumeration {
  private String qualifier;
  private CacheHandle handle;
  private Object[] names;
  private int pos;
  private boolean ready;
  private Object nextObj;

  ListObjectsEnumeration(String qualifier, CacheHandle h, Object[] names) {
    this.qualifier = qualifier;
    this.handle = h;
    this.names = names;
  }

  public boolean hasMoreElements() {
    // Each getNext call consumes one name whether or not it finds anything; ready keeps a found
    // object buffered so repeated calls do not skip ahead.
    while (!ready && names != null && pos < names.length) {
      ListObject lo = handle.getNext(names[pos++], qualifier);
      if (lo != null) {
        nextObj = lo.object;
        ready = true;
      }
    }
    return ready;
  }

  public Object nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    ready = false;
    Object o = nextObj;
    nextObj = null;
    return o;
  }
}
