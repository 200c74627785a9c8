package oracle.ias.cache;

import java.util.Vector;

import oracle.ias.cache.group.GroupMessage;
import oracle.ias.cache.group.MessageQueue;
import oracle.ias.cache.group.Packet;

/**
<b>TaskQ</b> is a queue storing received messages. Meanwhile,
it makes sure that the incoming messages are delivered in an order that complies
with the order the messages or events are actually generated (at the sending end).
By doing so, Cache Manager can  deliver event notifications in an order consistent
its actual occurrence.
 */

class TaskQ implements MessageQueue {

    /**
     * Single shared queue, created on first use; rest clears it so the next getInstance builds a
     * new one.
     */
    private static TaskQ tq = null;

    /**
     * Advanced only while logging, to pair start and end delivery lines.
     */
    private static long seqId = 0;

    /* Pointer to the head of the Q */
    Task head;

    /* Pointer to the tail of the Q */
    Task tail;

    /* Number of items in the Q */
    int count;

    /* The delivery map. Source addresses with a message currently being
       delivered; further messages from those sources are held back.
    */
    Vector dMap;

    /* Whether being in a ViewChange delievery in progress*/
    boolean dViewChange;

    /* Control variable so that we can clean up and exit */
    boolean iamworking;

    private byte[] t_lock = new byte[0];


    private TaskQ() {
        head  = null;
        tail  = null;
        count = 0;
        dMap   = new Vector();
        dViewChange = false;
        iamworking  = true;
    }

    static TaskQ getInstance() {
        if (tq == null) {
            tq = new TaskQ();
        }
        return tq;
    }

    /* Return the next deliverable Task, waiting until one is available
    */
    synchronized Task getTask() {
        // Scans from the head for the first deliverable task. startDeliver and dequeue both run
        // under this monitor, so no other consumer sees the task between marking and removal.
        // After a wait task is null again, so the scan restarts at the head. Returns null once rest
        // has stopped the queue.
        Task task = null;

        while(iamworking) {
            // Read on every pass; a nonzero priority limits what this thread may take.
            int myPriority = ThreadPool.getAcceptPriority();

            /* Look for deliverable task*/
            do {

                if (task == null) {
                    task = head;
                } else {
                    task = task.next;
                }

                if (task!=null && isDeliverable(task, myPriority) ) {

                    startDeliver(task);
                    dequeue(task);

                    break;
                }

                if(CacheInternal.shouldLog(CacheLogger.DEBUG)) {
                    if (task != null)
                        CacheInternal.logger.log("[Mem]  Task ID: "+task.id +" is not " +
                                              "deliverable. Priority="+myPriority);
                }


            } while (task != null);

            /* Found it */
            if(task != null) {
                return task;
            }

            /* Nothing deliverable,
               we sleep unless we're woken by a new Task */
            waitForWork(0);

            /* Waked up by somebody, either a new task or we need to exit */
            if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG)) {
                long id = 0;
                if  (head != null) id = head.id;
                CacheInternal.logger.log("[CMg] " + Thread.currentThread().getName() +
                                      " is notified by TASK ID: "+id);


            }
        }

        // The queue has been shut down
        return null;
    }


    /* Remove the head of the Q and return it */
    synchronized Task dequeue() {

        Task elem = null;

        // When the last task leaves, tail keeps pointing at it; enqueue tests head, not tail, so
        // that stale tail is not used.
        if (head == null) return null;

        elem = head;
        head = head.next;

        if (head!=null)
            head.prev = null;

        count--;
        return elem;
    }

    /* Remove a specified Node fromt the q */
    synchronized void dequeue(Task task) {

        // task must be in this queue: a null prev is taken to mean task is the head.
        if(task==null) return;

        if (task.prev == null) {
            dequeue();
        } else if (task.next == null) {
            tail = task.prev;
            tail.next = null;
            count--;
        } else {
            task.prev.next = task.next;
            task.next.prev = task.prev;
            count--;
        }
    }


    /* Enqueue a Task */
    synchronized void putTask(Task task) {
        enqueue(task);
    }

    /* Enqueue an item. Wake up consumers if there are
       idle ones
    */
    public synchronized void enqueue(Object obj) {
        // Only GroupMessage and Task are accepted; a GroupMessage is wrapped in a new GROUPMESSAGE
        // task.
        Task entry = null;

        if (obj instanceof GroupMessage) {
            entry = new Task(Task.GROUPMESSAGE, obj);
        } else if (obj instanceof Task) {
            entry = (Task)obj;
        }

        if (head == null ) {
            head = entry;
            head.prev = null;
        } else {
            tail.next = entry;
            entry.prev = tail;
        }

        // Clears any next link left from an earlier pass through a queue.
        entry.next = null;
        tail = entry;
        count++;

        if(CacheInternal.logger.shouldLog(CacheLogger.DEBUG)) {
            CacheInternal.logger.log("[CMg] " + "Enqueued: " + entry);
        }

        // notify wakes one waiting consumer.
        wakeup();
    }


    synchronized void waitForWork(int timeout) {
        try {
            // A timeout of 0 waits until notified; an interrupt just returns, and getTask's loop
            // checks again.
            wait(timeout);
        } catch(InterruptedException ie) {}
    }

    synchronized void wakeup() {
        notify();
    }

    synchronized void wakeupAll() {
        notifyAll();
    }

    /* The method used when an instance is taken down.
       This method must be the first to be called
       before any thread can be notified!!!
    */
    synchronized void rest() {
        iamworking = false;
        tq = null;
    }

    /**
     * Drops queued tasks only; dMap and dViewChange are kept.
     */
    synchronized void flush() {
        head  = null;
        tail  = null;
        count = 0;
    }

    /* Mark the start of a message delivery */
    synchronized void startDeliver(Task task) {

        // Only group messages are tracked. At most one view change is delivered at a time; a data
        // packet's source stays in dMap until endDeliver removes one occurrence of it.
        if (task.taskType != Task.GROUPMESSAGE) {
            return;
        }

        GroupMessage gm = (GroupMessage)task.info;

        /* Mark delivering */
        if (gm.type == GroupMessage.VIEWCHANGE) {
            dViewChange = true;
        } else if (gm.type == GroupMessage.PACKET) {
            Packet pk = (Packet) gm.messageInfo;
            dMap.addElement(pk.getSourceAddress());
        }

        if(CacheInternal.logger.shouldLog(CacheLogger.DEBUG)) {
            seqId ++;
            CacheInternal.logger.log("[CMg] " + Thread.currentThread().getName()+
                                  " DeliverId="+seqId+
                                  " start delivery "+
                                  " TASK: "+task +", dMap: "+dMap);
        }

    }

    /* Mark the end of a message delivery
     *
     */
    synchronized void endDeliver(Task task) {

        if (task.taskType != Task.GROUPMESSAGE) {
            return;
        }

        GroupMessage gm = (GroupMessage)task.info;

        /* End delivering */
        if (gm.type == GroupMessage.VIEWCHANGE) {
            dViewChange = false;
        } else if (gm.type == GroupMessage.PACKET) {
            Packet pk = (Packet) gm.messageInfo;
            dMap.removeElement(pk.getSourceAddress());
        }

        // Held-back tasks may now be deliverable, so wake one consumer.
        if (count > 0) {
            wakeup();
        }

        if(CacheInternal.logger.shouldLog(CacheLogger.DEBUG)) {
            CacheInternal.logger.log("[CMg] " + Thread.currentThread().getName()+
                                  " DeliverId="+seqId+
                                  " End delivery "+
                                  " TASK: "+task +", dMap:"+dMap);
        }
    }

    synchronized boolean isDeliverable(Task task, int priority) {

        // Response-type tasks always pass; other local tasks go only to threads of priority 0.
        if (task.taskType != Task.GROUPMESSAGE) {

            if ( (task.taskType == Task.CLEANLOCK) ||
                 (task.taskType == Task.RESPOND)   ||
                 (task.taskType == Task.SEARCHRESULT) ||
                 (task.taskType == Task.SEARCHRESULTLIST) ||
                 (task.taskType == Task.RESPLOCK))  {
                return true;
            }

            if (priority == 0) {
                return true;
            } else {
                return false;
            }
        }

        GroupMessage gm = (GroupMessage)task.info;

        // Type FAILURE messages are always deliverable; view changes go one at a time.
        if (gm.type == GroupMessage.FAILURE) {
            return true;
        } else if (gm.type == GroupMessage.VIEWCHANGE &&
                   dViewChange == true) {  // A view change is already in progress
            return false;
        }  else if (gm.type == GroupMessage.VIEWCHANGE) {
            return true;
        }

        /* User messages, allow some "special" Task that can be delivered */
        Packet  pk = (Packet)gm.messageInfo;

        // Responses skip the per-source hold. Other packets wait while their source is in dMap or
        // when the thread's priority is above 1, so each source has at most one non-response
        // message in delivery and send order is kept.
        if (!isResponse(pk) &&
            (dMap.contains(pk.getSourceAddress()) || (priority > 1))) {
            /* There is an existing message being delivered from the source */
            if(CacheInternal.logger.shouldLog(CacheLogger.DEBUG)) {
                CacheInternal.logger.log("[CMg] " + Thread.currentThread().getName() +
                                      " not deliverable, priority="+priority+
                                      ", TASK: "+task+", dMap="+dMap);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * These types count as responses, including search and remote requests, so they bypass the
     * per-source ordering.
     */
    private boolean isResponse(Packet pk ) {

        if (pk.getMessage() instanceof Task) {
            Task mailMsg = (Task) pk.getMessage();
            if ((mailMsg.taskType == Task.SEARCHRESULT) ||
                (mailMsg.taskType == Task.RESPOND)  ||
                (mailMsg.taskType == Task.RESPLOCK) ||
                (mailMsg.taskType == Task.NETSEARCH) ||
                (mailMsg.taskType == Task.NETSEARCHLIST) ||
                (mailMsg.taskType == Task.REMOTEREQUEST) ||
                (mailMsg.taskType == Task.SEARCHRESULTLIST)) {
                return true;
            }
        }
        return false;
    }



}
