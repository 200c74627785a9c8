package oracle.ias.cache;

import java.util.Collections;
import java.util.Vector;

/**
 * Sorts the object lists of CacheWatchUtil.
 */
class CacheSorter {

    static void sort(Vector v, CacheInfoComp c) {
        // The vector must hold only CacheObjectInfo entries.
        Collections.sort(v, c);
    }
}
