package oracle.ias.cache;

/**
 * The time to live queue, sorted by expiry time. It only wakes the cache
 * cleaner: a due element starts a cleaner pass, whose cleanTtl posts the
 * expiry tasks. Due and stale elements are dropped.
 */
class TimeQ {

    /** earliest element */
    private TimeElement head;

    /** a wakeup that has not been consumed by waitFor yet */
    private boolean woken;

    /** set at close */
    private boolean resting;

    TimeQ() {
        head = null;
        woken = false;
        resting = false;
    }

    synchronized void putTimeElement(TimeElement te) {
        TimeElement prev = null;
        TimeElement cur = head;
        // <= keeps equal times in arrival order: a new element goes after the existing ones with
        // the same time.
        while (cur != null && cur.time <= te.time) {
            prev = cur;
            cur = cur.next;
        }
        te.next = cur;
        if (prev == null) {
            head = te;
            notifyAll(); // the cleaner recomputes its wait
        } else {
            prev.next = te;
        }
    }

    /** remove every element queued for objid */
    synchronized void removeElement(long objid) {
        // prev advances only past kept elements, so consecutive matches are all unlinked.
        TimeElement prev = null;
        for (TimeElement cur = head; cur != null; cur = cur.next) {
            if (cur.objid == objid) {
                if (prev == null) {
                    head = cur.next;
                } else {
                    prev.next = cur.next;
                }
            } else {
                prev = cur;
            }
        }
    }

    /** wakes the cleaner; remembered if the cleaner is not waiting */
    synchronized void wakeup() {
        // The flag keeps a wakeup that comes while the cleaner is not waiting, so it is not lost.
        woken = true;
        notifyAll();
    }

    synchronized void rest() {
        resting = true;
        // Once resting, waitFor returns at once.
        head = null;
    }

    synchronized boolean isResting() {
        return resting;
    }

    /**
     * Waits until the earliest element is due, ms pass (0: no limit), a
     * wakeup comes or the queue rests.
     */
    synchronized void waitFor(long ms) {
        // ms of 0 or less means no limit, with Long.MAX_VALUE as the end. Example: ms 500 at now
        // 1000 ends at 1500.
        long end = (ms > 0) ? System.currentTimeMillis() + ms : Long.MAX_VALUE;
        while (!woken && !resting) {
            long now = System.currentTimeMillis();
            if (dropDue(now)) {
                break;
            }
            long t = end;
            // Waits for whichever comes first, the earliest element or the end.
            if (head != null && head.time < t) {
                t = head.time;
            }
            if (t <= now) {
                break;
            }
            try {
                // t > now here, so wait(0), which has no limit, happens only with no end and no
                // element.
                wait(t == Long.MAX_VALUE ? 0 : t - now);
            } catch (InterruptedException ie) {
                // An interrupt ends the wait, and the interrupt status is left cleared.
                break;
            }
        }
        // Consumes the wakeup on every return, including one that came before the call.
        woken = false;
    }

    /** drops due and stale elements at the head; true if one was due */
    private boolean dropDue(long now) {
        boolean due = false;
        while (head != null &&
               (head.time <= now || head.slot.objid != head.objid)) {
            if (head.slot.objid == head.objid) {
                // Only a due entry whose objid still matches counts. Dropping stale entries alone
                // does not end the wait.
                due = true;
            }
            head = head.next;
        }
        return due;
    }
}
