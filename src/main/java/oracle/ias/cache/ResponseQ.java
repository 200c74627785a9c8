package oracle.ias.cache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
<b>ResponseQ</b> holds the Responses of the requests this cache sent and
still waits for. Replies find their Response by the messageId; replies to a
freed or unknown id are dropped.
 */
class ResponseQ {

    private Hashtable slots = new Hashtable();

    /**
     * The first id handed out is 1.
     */
    private int lastId = 0;

    /** a new Response slot */
    synchronized Response allocate() {
        Response r = new Response(++lastId);
        slots.put(new Integer(r.id), r);
        return r;
    }

    /**
     * Not synchronized: Hashtable locks itself. A late reply to a freed id finds no slot and is
     * dropped.
     */
    void freeRespSlot(int id) {
        slots.remove(new Integer(id));
    }

    /** adds the object of a search reply */
    void attach(int id, UpdateMessage msg, boolean list) {
        Response r = (Response) slots.get(new Integer(id));
        // The reply is ignored if its slot is unknown or freed, or if it found no object.
        if (r == null || msg.updateObj == null) {
            return;
        }
        // Locks the Response, as record and awaitOwnership do, so concurrent replies do not race
        // on retObj.
        synchronized (r) {
            // A single search keeps the whole UpdateMessage. A list search collects only the
            // updateObj values in a Vector.
            if (!list) {
                // the first reply that found the object wins
                if (r.retObj == null) {
                    r.retObj = msg;
                }
                return;
            }
            if (r.retObj == null) {
                r.retObj = new Vector();
            }
            ((Vector) r.retObj).addElement(msg.updateObj);
            // One stream or disk-only object marks the whole result. These flags are never cleared
            // here.
            if ((msg.objectType & CacheInternal.OBJECT_STREAM) != 0) {
                r.isStream = true;
            }
            if ((msg.objectType & CacheInternal.OBJECT_DISKONLY) != 0) {
                r.isDisk = true;
            }
        }
    }

    /**
     * Counts a reply. A reply that comes before its request is armed is counted
     * then, so this never asks for a retry.
     */
    boolean record(int messageId, int senderId, int status, Exception ex,
                   String cacheName, String qualifier) {
        Response r = (Response) slots.get(new Integer(messageId));
        if (r == null) {
            // Replies to unknown or freed ids are dropped, and true still means no retry.
            return true;
        }
        synchronized (r) {
            // A later exception overwrites an earlier one, together with the cache name that sent
            // it.
            if (ex != null) {
                r.exception = ex;
                r.cacheName = cacheName;
            }
            // The first non-1 status is taken while the slot still holds 3. Later errors do not
            // replace it.
            if (status != 1 && r.status == 3) {
                r.status = status;
            }
            r.replied(senderId);
        }
        return true;
    }

    /**
     * Counts a reply to a lock request: any 7 (busy) gives 7, any error gives that
     * error, otherwise 1. The sender's own copy only marks the request ordered.
     */
    boolean awaitOwnership(int messageId, int senderId, boolean self, int status) {
        Response r = (Response) slots.get(new Integer(messageId));
        if (r == null) {
            return true;
        }
        synchronized (r) {
            if (self) {
                r.replyReceived = true;
                return true;
            }
            // 7 is sticky: once set, no later reply replaces it. Replies of 1 or 4 leave the
            // status unchanged.
            if (status == 7 || r.status == 7) {
                r.status = 7;
            } else if (status != 1 && status != 4) {
                r.status = status;
            }
            r.replied(senderId);
        }
        return true;
    }

    /** stops waiting for members that left the group */
    void retain(Vector members) {
        // Hashtable's enumeration is not fail-fast, so slots freed or allocated during the walk do
        // not make it throw.
        Enumeration e = slots.elements();
        while (e.hasMoreElements()) {
            ((Response) e.nextElement()).retain(members);
        }
    }
}
