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
            case 0:
                return cmp(a.region, b.region);
            case 1:
                return cmp(a.name, b.name);
            case 2:
                return cmp(a.group, b.group);
            case 3:
                return cmp(a.type, b.type);
            case 4:
                return (a.valid == b.valid) ? 0 : (a.valid ? 1 : -1);
            case 5:
                return a.refcount - b.refcount;
            case 6:
                return a.accesses - b.accesses;
            case 7:
                return cmp(a.expire, b.expire);
            case 8:
                return cmp(a.ownerInfo, b.ownerInfo);
            default:
                return 0;
        }
    }

    private static int cmp(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null) ? 0 : -1;
        }
        return (s2 == null) ? 1 : s1.compareTo(s2);
    }
}
