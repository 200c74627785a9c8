package oracle.ias.cache;

import java.io.Serializable;

import oracle.ias.cache.group.GroupMessage;
import oracle.ias.cache.group.Packet;
import oracle.ias.cache.group.ViewChange;

/**
<b>Task</b> class serves as an 'envelop' for any type of message received from
other members through a group mailbox. A <b>Task</b> can also be generated from
within the local JVM  whenever an asynchronous work is needed to be done in the
caching service.

<p>The Events notification is also implemented with Task.

<p><b>Task</b> is Serializable so that it can be delivered over network.
 */
class Task implements Serializable {

    /**
     * Fixed so that Tasks serialized by other members deserialize against this class.
     */
    static final long serialVersionUID = 8570680506499807241L;

    /**
     * Type codes index TASK_NAMES, so each must stay below TASK_MAX_INDEX; unused codes such as 4
     * have no name.
     */
    final static int RESPOND     = 1;
    final static int INVALIDATE  = 2;
    final static int UPDATE      = 3;
    final static int TODISK      = 5;
    final static int DISKUPDATE  = 6;
    final static int NETSEARCH   = 7;
    final static int SEARCHRESULT = 8;
    final static int GETLOCK     = 9;
    final static int RESPLOCK    = 10;
    final static int NEWVIEW     = 11;
    final static int SEARCHRESULTLIST = 12;
    final static int CACHEWATCH  = 13;
    final static int DISKSEARCH  = 14;
    final static int FLUSH       = 15;
    final static int CLEANLOCK   = 16;
    final static int DISABLE     = 17;
    final static int ENABLE      = 18;
    final static int DISKMAP     = 19;
    final static int REMOTEUPDATE= 20;
    final static int REMOTEREQUEST = 21;
    final static int NETSEARCHLIST = 22;

    final static int ASYNCLOAD   = 31;
    final static int INVOBJEVENT = 32;
    final static int DESTROY     = 33;
    final static int OBJEVENT    = 34;

    final static int GROUPMESSAGE = 41;

    final static int DEATHDETECTION =51;
    final static int CLEANDISK      =52;

    static final int TASK_MAX_INDEX =53;

    /** Task type */
    int taskType;

    /** Task info */
    Object info;

    /** Object ID */
    long id;

    /** Max wait time for the task to get delivered */
    long maxWaitTime;

    /*
     * Follows are fields only relevent to the group management logic
     */

    /** Sender's network address */
    transient Object replyAddr;

    /**  The sender's view of state */
    transient long[] receivedVector;

    /** sender's view id */
    transient int viewId;

    /** Pointer to prev Task in TaskQ */
    transient Task prev;

    /** Pointer to next Task in TaskQ */
    transient Task next;

    /** session flag of the task */
    transient boolean session;

    /** whether the message came from this member */
    transient boolean self;

    /** construct a Task with a local-vm wide, non-responsible task */
    Task(int type, Object info) {
        this.taskType = type;
        this.info    = info;
        id = 0;
        session = false;
        self = false;
        maxWaitTime = 0;
    }

    /** construct a Task with a local-vm wide, non-responsible task */
    Task(int type, Object info, boolean session) {
        this.taskType = type;
        this.info    = info;
        id = 0;
        this.session  = session;
        maxWaitTime = 0;
    }

    /** construct a task suitable for broadcasting to a cluster */
    Task(int ttype, Object info, long oid) {
        this.taskType = ttype;
        this.info    = info;
        this.id = oid;
        session = false;
    }

    /** Carry out the work described by this task */
    void execute() throws CacheException {
        // Exceptions and Errors are logged and swallowed; the finally block still returns the
        // handle and ends delivery, so the next message from the same source can be delivered.
        CacheHandle av = null;

        // Returns before any work when the CACHE_READY bit of CacheInternal.flags is clear, ending the
        // delivery as the finally block below does.
        if((CacheInternal.flags & CacheInternal.CACHE_READY) == 0) {
            TaskQ.getInstance().endDeliver(this);
            return;
        }

        if(CacheInternal.shouldLog(CacheLogger.DEBUG)) {
            CacheInternal.logger.log("[CMg] " + "execute: " + this);
        }

        try {
            if(taskType == GROUPMESSAGE) {
                GroupMessage gm = (GroupMessage) this.info;
                int msgType = gm.type;
                switch(msgType) {
                // Type PACKET carries a Task sent by a member. Its transient fields were not
                // serialized, so they are filled from the packet before it goes to Net.
                case GroupMessage.PACKET:
                    Packet  pk = (Packet)gm.messageInfo;
                    Task mailMsg = (Task)pk.getMessage();
                    mailMsg.replyAddr = pk.getSourceAddress();
                    mailMsg.self = pk.isFromMyself();
                    mailMsg.receivedVector = pk.getReceiveArray();
                    mailMsg.viewId = pk.getVid();

                    if(mailMsg.info instanceof UpdateMessage) {
                        UpdateMessage um = (UpdateMessage)mailMsg.info;
                        if((um.objectType & (CacheInternal.OBJECT_DISKONLY | CacheInternal.OBJECT_STREAM)) != 0) {
                            // file based objects take the file attached to the packet
                            um.updateObj = pk.getAttachedFileName();
                        }
                    }

                    Net.receive(mailMsg);
                    break;
                // Type VIEWCHANGE is a membership view change; other types are ignored here.
                case GroupMessage.VIEWCHANGE:
                    ViewChange vc = (ViewChange)gm.messageInfo;
                    Net.resetView(vc.oldView, vc.newView);
                    break;
                default:
                    // Do nothing
                }
            } else { // otherwise service, using cachehandle
                // The handle is taken before the switch and released in finally, even when the
                // task only requeues itself.
                av = CacheHandleQ.getHandle();
                switch(this.taskType) {
                case RESPOND:
                    Message msg = (Message)this.info;
                    // When respQ does not record the response, the task goes back onto asyncTaskQ
                    // and the thread yields so other work can run before the retry. The
                    // search-result cases below do the same.
                    if(!CacheInternal.respQ.record(msg.messageId,
                                                   msg.senderId,
                                                   (int)msg.objectType,
                                                   msg.exception,
                                                   msg.cacheName,
                                                   msg.qualifier)) {
                        CacheInternal.asyncTaskQ.putTask(this);
                        Thread.yield();
                    }
                    break;
                case SEARCHRESULT:
                case SEARCHRESULTLIST:
                    UpdateMessage updMsg = (UpdateMessage)this.info;
                    if(!CacheInternal.respQ.record(updMsg.messageId,
                                                   updMsg.senderId,
                                                   (int)updMsg.objectType,
                                                   updMsg.exception,
                                                   updMsg.cacheName,
                                                   updMsg.qualifier)) {
                        CacheInternal.asyncTaskQ.putTask(this);
                        Thread.yield();
                    }
                    break;
                case RESPLOCK:
                    Message lockMsg = (Message)this.info;
                    // Same retry, driven by awaitOwnership; self tells it whether the lock reply
                    // came from this member.
                    if(!CacheInternal.respQ.awaitOwnership(lockMsg.messageId,
                                                           lockMsg.senderId,
                                                           this.self,
                                                           (int)lockMsg.objectType)) {
                        CacheInternal.asyncTaskQ.putTask(this);
                        Thread.yield();
                    }
                    break;
                case INVALIDATE:
                    // DESTROY differs from this call only in the third argument.
                    av.invalidate(this.id, false, false, false);
                    break;
                case DESTROY:
                    av.invalidate(this.id, false, true, false);
                    break;
                case ASYNCLOAD:
                    av.asyncLoad((ObjectReq)this.info);
                    break;
                case DEATHDETECTION:
                    CacheInternal.deathDetect();
                    break;
                case CLEANDISK:
                    CacheInternal.freeDisk();
                    break;
                case CLEANLOCK:
                    CacheInternal.cleanLock();
                    break;
                case OBJEVENT:
                    CacheEvent evt = (CacheEvent)this.info;
                    evt.listener.handleEvent(evt);
                    break;
                case TODISK:
                    av.spoolDisk((Mdslot)this.info);
                    break;
                default:
                    // do nothing
                    break;
                }
            } // end: otherwise service
        } catch(Exception e) {
            CacheInternal.logger.log("[CMg] ", e);
            CacheInternal.logger.flush();
            return;
        } catch(Error e) {
            CacheInternal.logger.log("[CMg] ", e);
            CacheInternal.logger.flush();
            return;
        } finally {
            if(av != null) {
                CacheHandleQ.releaseHandle(av);
            }
            TaskQ.getInstance().endDeliver(this);
        }
    }

    void setWaitTime(long time) {
        this.maxWaitTime = time;
    }

    void update(int type, Object info) {
        this.taskType = type;
        this.info = info;
    }

    /** display names of the task types */
    static final String[] TASK_NAMES = new String[TASK_MAX_INDEX];
    static {
        TASK_NAMES[RESPOND] = "RESPOND";
        TASK_NAMES[INVALIDATE] = "INVALIDATE";
        TASK_NAMES[UPDATE] = "UPDATE";
        TASK_NAMES[TODISK] = "TODISK";
        TASK_NAMES[DISKUPDATE] = "DISKUPDATE";
        TASK_NAMES[NETSEARCH] = "NETSEARCH";
        TASK_NAMES[SEARCHRESULT] = "SEARCHRESULT";
        TASK_NAMES[GETLOCK] = "GETLOCK";
        TASK_NAMES[RESPLOCK] = "RESPLOCK";
        TASK_NAMES[NEWVIEW] = "NEWVIEW";
        TASK_NAMES[SEARCHRESULTLIST] = "SEARCHRESULTLIST";
        TASK_NAMES[CACHEWATCH] = "CACHEWATCH";
        TASK_NAMES[DISKSEARCH] = "DISKSEARCH";
        TASK_NAMES[FLUSH] = "FLUSH";
        TASK_NAMES[CLEANLOCK] = "CLEANLOCK";
        TASK_NAMES[DISABLE] = "DISABLE";
        TASK_NAMES[ENABLE] = "ENABLE";
        TASK_NAMES[DISKMAP] = "DISKMAP";
        TASK_NAMES[REMOTEUPDATE] = "REMOTEUPDATE";
        TASK_NAMES[REMOTEREQUEST] = "REMOTEREQUEST";
        TASK_NAMES[NETSEARCHLIST] = "NETSEARCHLIST";
        TASK_NAMES[ASYNCLOAD] = "ASYNCLOAD";
        TASK_NAMES[INVOBJEVENT] = "INVOBJEVENT";
        TASK_NAMES[DESTROY] = "DESTROY";
        TASK_NAMES[OBJEVENT] = "OBJEVENT";
        TASK_NAMES[GROUPMESSAGE] = "GROUPMESSAGE";
        TASK_NAMES[DEATHDETECTION] = "DEATHDETECTION";
        TASK_NAMES[CLEANDISK] = "CLEANDISK";
    }

    /**
     * Types out of range give Unknown; in-range codes with no name give null.
     */
    String getName() {
        if(taskType >= 0 && taskType < TASK_MAX_INDEX) {
            return TASK_NAMES[taskType];
        } else {
            return "Unknown";
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("taskType="); sb.append(getName());
        if(info != null) {
            sb.append(", info="); sb.append(info.toString());
        }
        return sb.toString();
    }
}
