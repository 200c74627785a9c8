package oracle.ias.cache;

/**
 * An entry of the time to live queue: the slot of a group with a TTL, the
 * object id it had when queued, and the absolute expiry time in ms.
 */
class TimeElement {

    Mdslot slot;

    /** objid of the slot when queued; a mismatch means the entry is stale */
    long objid;

    /** expiry time in ms */
    long time;

    /** next element in TimeQ */
    TimeElement next;

    TimeElement(Mdslot slot) {
        this.slot = slot;
        // Snapshot of objid. TimeQ drops the entry once the slot's objid differs.
        this.objid = slot.objid;
        this.time = slot.timeToLive;
    }
}
