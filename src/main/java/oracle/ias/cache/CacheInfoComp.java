/*
 * Orders CacheObjectInfo entries by the single column code given when the comparator is built.
 * Text columns compare with nulls first, counts compare numerically and the valid flag puts false
 * first. An unknown code makes every pair equal, so a stable sort leaves the list unchanged.
 */
package oracle.ias.cache;

import java.util.Comparator;

/**
 * Orders CacheObjectInfo entries by one column; the codes are the
 * SORTBY_ constants of CacheWatchUtil.
 */
public class CacheInfoComp implements Comparator {

    private int sortBy;

    public CacheInfoComp(int sortBy) {
        this.sortBy = sortBy;
    }

    public int compare(Object o1, Object o2) {
        CacheObjectInfo a = (CacheObjectInfo) o1;
        CacheObjectInfo b = (CacheObjectInfo) o2;
        switch (sortBy) {
            case CacheWatchUtil.SORTBY_REGION_:
                return cmp(a.region, b.region);
            case CacheWatchUtil.SORTBY_NAME_:
                return cmp(a.name, b.name);
            case CacheWatchUtil.SORTBY_GROUP_:
                return cmp(a.group, b.group);
            case CacheWatchUtil.SORTBY_TYPE_:
                return cmp(a.type, b.type);
            case CacheWatchUtil.SORTBY_VALID_:
                // Entries with valid false sort before those with valid true.
                return (a.valid == b.valid) ? 0 : (a.valid ? 1 : -1);
            case CacheWatchUtil.SORTBY_REFCOUNT_:
                // Smaller counts come first; for example 3 against 5 gives -2.
                return a.refcount - b.refcount;
            case CacheWatchUtil.SORTBY_ACCESSES_:
                return a.accesses - b.accesses;
            case CacheWatchUtil.SORTBY_EXPIRED_:
                // The expiration is compared as text, so "none" sorts by its letters among the
                // times.
                return cmp(a.expire, b.expire);
            case CacheWatchUtil.SORTBY_LOCK_:
                return cmp(a.ownerInfo, b.ownerInfo);
            default:
                return 0;
        }
    }

    /**
     * A null sorts before any string, so cmp(null, "a") is -1 and two nulls are equal.
     */
    private static int cmp(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null) ? 0 : -1;
        }
        return (s2 == null) ? 1 : s1.compareTo(s2);
    }
}
