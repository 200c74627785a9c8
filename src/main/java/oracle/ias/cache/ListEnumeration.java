/*
 * Lists cache slots lazily: hasMoreElements scans CacheInternal.hashtab bucket by bucket, asking
 * each Bucket for its next slot from pos, and buffers one CacheObjectInfo in next. nextElement
 * hands that entry out and clears the buffer, so the scan resumes from the saved bucket and pos on
 * the next call.
 */
package oracle.ias.cache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the valid slots of all buckets, optionally of one region only,
 * as CacheObjectInfo entries. The fields never hold an empty string, since
 * CacheInternal.dumpToString joins them with '|' for CacheWatchUtil.
 */
class ListEnumeration implements Enumeration {

    private String region;
    /**
     * Index into hashtab and the position within that bucket where getNext resumes; pos goes back
     * to 0 whenever a bucket is exhausted.
     */
    private int bucket = 0;
    private int pos = 0;
    private CacheObjectInfo next;
    private final SimpleDateFormat fmt =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    ListEnumeration() {
        this(null);
    }

    /** @param region the region to list, null for all regions */
    ListEnumeration(String region) {
        this.region = region;
    }

    public boolean hasMoreElements() {
        Bucket[] tab = CacheInternal.hashtab;
        // The loop stops once an entry is buffered, so repeated calls do not advance; a null
        // hashtab ends the enumeration.
        while (next == null && tab != null && bucket < tab.length) {
            Mdslot slot = tab[bucket].getNext(pos, region);
            if (slot == null) {
                bucket++;
                pos = 0;
            } else {
                // pos moves past the found slot, using the index findSlot derives from its objid,
                // so the next getNext does not return it again.
                pos = CacheHandle.findSlot(slot.objid) + 1;
                next = makeInfo(slot);
            }
        }
        return next != null;
    }

    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        CacheObjectInfo info = next;
        next = null;
        return info;
    }

    private CacheObjectInfo makeInfo(Mdslot slot) {
        CacheObjectInfo info = new CacheObjectInfo();
        long state = slot.state;
        info.region = text(slot.qualifier);
        info.name = text(slot.name);
        info.group = text(slot.group);
        // The bits are tested in this order, so a slot with both the REGION and GROUP bits is
        // reported as a region; one with none of the four is memory.
        if ((state & CacheInternal.OBJECT_REGION) != 0) {
            info.type = "region";
        } else if ((state & CacheInternal.OBJECT_GROUP) != 0) {
            info.type = "group";
        } else if ((state & CacheInternal.OBJECT_DISKONLY) != 0) {
            info.type = "disk";
        } else if ((state & CacheInternal.OBJECT_STREAM) != 0) {
            info.type = "stream";
        } else {
            info.type = "memory";
        }
        long ttl = slot.timeToLive;
        // timeToLive is formatted as an absolute time in milliseconds; 0 means no expiry.
        info.expire = (ttl == 0) ? "none" : fmt.format(new Date(ttl));
        info.valid = (state & CacheInternal.OBJECT_VALID) != 0;
        OwnerInfo owner = slot.ownerInfo;
        int ostate = (owner == null) ? 0 : owner.state;
        // Owner states 1, 2 and 3 map to locked, requesting and owned; a null owner or any other
        // state gives none.
        info.ownerInfo = (ostate == 1) ? "locked" : (ostate == 2) ?
            "requesting" : (ostate == 3) ? "owned" : "none";
        info.refcount = slot.refcount;
        info.accesses = (int) slot.objStatus.accessCount;
        return info;
    }

    /**
     * String.valueOf turns null into "null", and an empty string becomes two double quotes, so no
     * field is empty.
     */
    private static String text(Object o) {
        String s = String.valueOf(o);
        return (s.length() == 0) ? "\"\"" : s;
    }
}
