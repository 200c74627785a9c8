package oracle.ias.cache.group;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static holder for coordinator state and failure handling; all mutable state is guarded by the
 * shared lock, so every member is static and there is no instance.
 */
public class FailureDetector {
    /**
     * Upper bound on how long failureDetected keeps looping before giving up: 300000 ms is 5
     * minutes.
     */
    static 
    final long PROCESS_FAILURE_TIMEOUT = 300000; // 5 minutes
    
    /**
     * A zero-length array used only as a monitor object; it is never read as data.
     */
    static byte[] lock = new byte[0];
    static Address coordinator;
    
    /** address of the hostname on which NodeListener is running */
    static String nodelistenerHostname = null;

    /**
     ** Get the latest view for the SYSTEM_GROUP group.
     ** @exception GroupException.
     **/
    public static Vector getLatestView() throws GroupException, 
            InterruptedException {
        
        // The read lock is held only while fetching the view, not while its members are used, so
        // the returned Vector can change after release.
        GroupManager.getLatestViewInfoRWLock(
                                GroupManager.SYSTEM_GROUP).acquireReadLock();
        View view = GroupManager.getLatestViewInfo(
                                GroupManager.SYSTEM_GROUP).getView();
        GroupManager.getLatestViewInfoRWLock(
                                GroupManager.SYSTEM_GROUP).releaseReadLock();
        // Returns null rather than an empty Vector when no view exists yet; callers must check.
        return view!=null?view.getMembers():null;
    }

    static void setCoordinator(Address coordinator) {
        // Written under the same lock that getCoordinator and electNewCoordinator hold, so readers
        // never see a half-set state.
        synchronized (lock) {
            FailureDetector.coordinator = coordinator;
        }
        // Logging is done outside the lock so slow log output does not block other threads waiting
        // on the lock.
        if (GroupCommunication.shouldLog(GroupCommunication.TRACE)) {
            GroupCommunication.log("Set coordinator as " + coordinator);
        }
    }

    public static Address getCoordinator() {
        synchronized (lock) {
            return FailureDetector.coordinator;
        }
    }

    static void setNodeListenerHostname(String hostname) {
        synchronized (lock) {
            nodelistenerHostname = hostname;
        }
    }
    
    static String getNodeListenerHostname() {
        synchronized (lock) {
            return nodelistenerHostname;
        }
    }

    /**
     * Elect a new coordinator from the current view.
     * 
     * The first member of the view that is either the local node or has a
     * known endpoint becomes the coordinator. If it is the local node, it
     * takes over and broadcasts the confirmation.
     */
    static Address electNewCoordinator() throws GroupException, InterruptedException {
        // Stays null only if every member slot is null or the list is empty, which triggers the
        // exception below.
        Address addr = null;

        // get the view
        GroupManager.getLatestViewInfoRWLock(
                GroupManager.SYSTEM_GROUP).acquireReadLock();
        View view = GroupManager.getLatestViewInfo(
                        GroupManager.SYSTEM_GROUP).getView();
        GroupManager.getLatestViewInfoRWLock(
                        GroupManager.SYSTEM_GROUP).releaseReadLock();
        // No null check on the view here, unlike getLatestView; a missing view throws
        // NullPointerException.
        Vector vect = view.getMembers();

        // Setting the coordinator again inside this block is fine because Java monitors are
        // reentrant.
        synchronized (lock) {
            for (int i = 0; i < vect.size(); i++) {
                // Failed members are nulled out rather than removed from the view, so null slots
                // are skipped.
                if (vect.elementAt(i) != null) {
                    addr = (Address) vect.elementAt(i);
                   // When the local node comes first, it takes over right away and announces
                   // itself.
                   if (Transport.isMyself(addr)) {
                        setCoordinator(addr);
                        Transport.broadcastConfirmation(addr);
                        break;
                    } else if (Transport.getEndPointList().containsKey(addr)) {
                        // Use the first coordinator in the collection of members.
                        break;
                    }
                }
            }
        }

        // Reached with a non-null addr even when no member matched, since addr keeps the last
        // non-null member examined.
        if (addr == null) {
            throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL);
        }
        
        
        if (GroupCommunication.shouldLog(GroupCommunication.TRACE)) {
            GroupCommunication.log("Elected new coordinator: " + addr.toString(true));            
        }

        return addr;
    }

    /**
     * Handle the failure of a process.
     */
    static void failureDetected(Address faultyAddr) throws InterruptedException {
        // perform work without "waitLock"
        FailureDetector.failureDetected(faultyAddr, null);
    }

    /**
     * Handle the failure of a process and wait until the faulty member is
     * removed out of the group or the timeout expires.
     */
    static void failureDetected(Address faultyAddr, Object waitLock) throws InterruptedException {
        // copy of the member list with the faulty member cleared
        Vector<Address> newMemberList = null;

        // Any Exception in the loop is logged rather than thrown, so callers learn nothing of a
        // failure except through the log.
        try {
            // get the faulty Address from the existing view
            GroupManager.getLatestViewInfoRWLock(
                    GroupManager.SYSTEM_GROUP).acquireReadLock();
            View view = GroupManager.getLatestViewInfo(
                    GroupManager.SYSTEM_GROUP).getView();
            GroupManager.getLatestViewInfoRWLock(
                    GroupManager.SYSTEM_GROUP).releaseReadLock();
            // The view's member list is cloned so nulling the faulty slot does not change the
            // shared view.
            newMemberList = (Vector<Address>)view.getMembers().clone();
            int index = newMemberList.indexOf(faultyAddr);
            // indexOf returns -1 when the address is absent; in that case the list is left
            // unchanged.
            if (index >= 0 && index < newMemberList.size()) {
                newMemberList.setElementAt(null, index);
            }
            
            // Remove failed server's endpoint from group communication endpoint list.
            Transport.removeEndPoint(faultyAddr);

            // Deadline equals start plus 5 minutes; the loop checks it only after each pass, so a
            // blocking call can overrun it.
            long start = System.currentTimeMillis();
            long endTime = start + PROCESS_FAILURE_TIMEOUT;
            boolean flag = false;
            while (!flag) {
                // if the faulty process was the coordinator, elect a new one
                if (faultyAddr.equals(getCoordinator())) {
                    // The coordinator is re-checked on every pass, so a coordinator that failed
                    // mid-wait gets replaced.
                    electNewCoordinator();
                }

                // If the local node is the coordinator, it removes the
                // faulty member itself. When no node listener is running,
                // make sure the local node listener is restarted and
                // answers to this node.
                if (Transport.isMyself(getCoordinator())) {
                    // Runs on each pass while this node is coordinator; it forces the faulty
                    // member out of the system group.
                    processFailure(faultyAddr);
                    if (Transport.isNLStarted()) {
                        flag = true;
                    }
                    else {
                        // Loops until the local node listener reports this node as its
                        // coordinator; it has no timeout of its own.
                        int confirmCount = 0;
                        while (confirmCount == 0){
                            try {
                                Address nlServAddr = 
                                    Transport.getCoordinatorFromANodeListener(Transport.getLocalNodeListenerAddress());
                                if (nlServAddr != null &&
                                    Transport.isMyself(nlServAddr)) {
                                    confirmCount = 1;
                                } else {
                                    // The node listener at the local address
                                    // does not answer to this node; terminate it
                                    // so that it gets restarted below.
                                    Transport.terminateNodeListenerAt(Transport.getLocalNodeListenerAddress());
                                }
                            }
                            catch (Exception e) {
                                // On a failed query, waits 100 ms and tries to start the listener,
                                // then queries again.
                                try {
                                    Thread.sleep(100);
                                    Transport.startNodeListener();
                                } catch (Exception e1) {
                                }
                                continue;
                            }
                            catch (Throwable t) {
                                // Non-Exception throwables also attempt a restart, then propagate
                                // out of failureDetected.
                                try {
                                    Thread.sleep(100);
                                    Transport.startNodeListener();
                                } catch (Exception e1) {
                                }
                                throw t;
                            }
                            // After a successful query the listener is started again; this also
                            // follows a terminate on mismatch.
                            try {
                                Thread.sleep(100);
                                Transport.startNodeListener();
                            } catch (Exception e1) {
                            }
                        }
                        flag = true;
                    }
                } else {
                    // check if the remote coordinator does it for us 
                    // We wait up to 500 milliseconds or until notified by 
                    // other threads.
                    if(waitLock != null) {
                        // wait requires the monitor of waitLock; with no waitLock this branch
                        // polls without pausing.
                        synchronized (waitLock) {
                            waitLock.wait(500);
                        }
                    }
                    
                    // check if the member is removed
                    flag = isMemberRemoved(faultyAddr);
                }
                long tmpTime = System.currentTimeMillis();
                // The timeout check only breaks the loop; the finally block and the queue
                // notification below still run.
                if (tmpTime > endTime) {
                    if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                        GroupCommunication.log("Timeout while waiting for " +
                         "coordinator: " + coordinator + " to remove member: " + 
                         faultyAddr + ". Elapsed time: " + (tmpTime - start) + 
                         " msec.");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                GroupCommunication.log("Can NOT handle the failure of " + 
                faultyAddr.toString(true), e);
            }
        } finally {
            // restart the node listener if the faulty member was on this host
            if (Transport.getLocalAddress().getIPString().equals(faultyAddr.getIPString())) {
                Transport.startNodeListener();
            }
        }

        // Notify all active receiving queues so that 
        // they can clean up any data associated with this faulty member.
        for (Enumeration e = Transport.receivingQList.elements();  e.hasMoreElements();) {
            MessageQueue q = (MessageQueue) e.nextElement();    
            // Message type 2 carries the FailureDetected payload.
            q.enqueue(new GroupMessage (GroupMessage.FAILURE, new FailureDetected(faultyAddr)));
        }
    }

    /**
     * Check if the faulty member is removed out of the current view.
     */
    static boolean isMemberRemoved(Address faultyAddr) throws InterruptedException {
        boolean isRemoved = false;

        // get the view
        GroupManager.getLatestViewInfoRWLock(
                                GroupManager.SYSTEM_GROUP).acquireReadLock();
        // The lock for the latest view guards a read of the current view here; the two differ.
        View view = GroupManager.getCurrentViewInfo(
                                GroupManager.SYSTEM_GROUP).getView();
        GroupManager.getLatestViewInfoRWLock(
                                GroupManager.SYSTEM_GROUP).releaseReadLock(); 
        // check if the Address exists in the current view
        if ((view != null) && (view.getMembers() != null) && !(view.getMembers().contains(faultyAddr)))
            isRemoved = true;
        return isRemoved;
    }

    /**
     * If the local node happens to be the coordinator, we just need to call
     * GroupManager.leaveGroup to remove it out of the group.
     */
    static void processFailure(Address faultyAddress) 
            throws GroupException, IOException, InterruptedException {
        // internally call the group communication functions to generate
        // new view info to reflect the dead or hung process.  
        // To remove the faulty member, we need to FORCE it out of the group
        GroupManager.leaveGroup(GroupManager.SYSTEM_GROUP, faultyAddress);   
    }
}
