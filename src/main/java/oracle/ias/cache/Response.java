package oracle.ias.cache;

import java.util.Vector;

import oracle.ias.cache.group.Address;

/**
<b>Response</b> collects the replies to one request sent to other members.
It is complete once every member the request went to has replied or has left
the group.
 */
class Response {

    /** slot id, sent as the messageId of the request */
    int id;

    /**
     * 1 ok/granted, 2 error, 3 queued (replies still expected), 4 not found,
     * 6 object gone, 7 busy/retry
     */
    int status;

    Exception exception;

    String cacheName;

    /** the replies carry files of disk-only objects */
    boolean isDisk;

    /** the replies carry files of stream objects */
    boolean isStream;

    /** a lock request has been ordered (total order delivered it to its sender) */
    boolean replyReceived;

    /** a Vector of replies, or the UpdateMessage found by a search */
    Object retObj;

    /** members whose reply is still expected; null until the request is sent */
    private Vector pending;

    /** cache ids of members that replied before the request was armed */
    private Vector early = new Vector();

    Response(int id) {
        this.id = id;
        // The status starts as 3, and checkDone makes it 1 only if nothing set another status
        // meanwhile.
        status = 3;
    }

    Exception getException() {
        return exception;
    }

    synchronized void setStatus(int status) {
        this.status = status;
    }

    /** sets the members a reply is expected from, all but self */
    synchronized void arm(Vector members, Object self) {
        pending = new Vector();
        for (int i = 0; i < members.size(); i++) {
            Address a = (Address) members.elementAt(i);
            // A member that replied before arm is left out, so it is not waited for again.
            if (!a.equals(self) && !early.contains(new Integer(a.getPosition()))) {
                pending.addElement(a);
            }
        }
        early = null;
        // An empty view, or one in which everyone replied early, completes at once.
        checkDone();
    }

    /** counts the reply of the member with the given cache id */
    synchronized void replied(int senderId) {
        // A reply before arm is remembered by cache id and matched later against
        // Address.getPosition.
        if (pending == null) {
            early.addElement(new Integer(senderId));
            return;
        }
        for (int i = 0; i < pending.size(); i++) {
            if (((Address) pending.elementAt(i)).getPosition() == senderId) {
                pending.removeElementAt(i);
                // Only the first match is removed, so a repeated reply from the same member finds
                // nothing.
                break;
            }
        }
        checkDone();
    }

    /** stops waiting for members that are no longer in the view */
    synchronized void retain(Vector members) {
        if (pending == null) {
            return;
        }
        // Walking backwards keeps a removal from skipping the next element.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (!members.contains(pending.elementAt(i))) {
                pending.removeElementAt(i);
            }
        }
        checkDone();
    }

    /** once every reply is in, a response that met no failure is ok */
    private void checkDone() {
        if (pending.isEmpty()) {
            if (status == 3) {
                status = 1;
            }
            notifyAll();
        }
    }

    /** waits until every expected reply is in */
    synchronized void waitFor(int ms) throws TimeoutException, InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // A null pending means not yet armed and is still waited on. ms bounds the whole wait, and
        // the loop absorbs early wakeups.
        while (pending == null || !pending.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new TimeoutException();
            }
            wait(left);
        }
    }
}
