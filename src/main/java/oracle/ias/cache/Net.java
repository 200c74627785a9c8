package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;
import oracle.ias.cache.group.GroupCommunication;
import oracle.ias.cache.group.GroupConfig;
import oracle.ias.cache.group.GroupException;
import oracle.ias.cache.group.GroupManager;
import oracle.ias.cache.group.ReplyInfo;
import oracle.ias.cache.group.SSLConfig;
import oracle.ias.cache.group.View;

/**
<b>Net</b> is the bridge between the cache and the group communication layer.
It sends Tasks to the other members of a distributed cache, arms the Response
the sender waits on, and carries out the requests the other members send to
this cache. A local (not distributed) cache has no peers: its requests are
complete at once.
 */
class Net {

    /** objectType bits of disk-only and stream objects, whose data travels as a file */
    private static final long FILE_TYPES = CacheInternal.OBJECT_DISKONLY | CacheInternal.OBJECT_STREAM;

    /** the channel to the cache group; null when the network is not started */
    static Channel chan;

    /**
     * Joins the cache group and returns the cache id (the member position).
     * The SSL config file is a properties file with provider (a loadable
     * java.security.Provider class), protocol, algorithm, keystoreType,
     * keystorePassword, keystore (a path, relative to the file) and the
     * optional clientAuth (default true).
     */
    static int init(GroupConfig gc, boolean sslEnabled, String sslConfigFile)
        throws CacheException {
        // The SSL settings go into gc before GroupCommunication.init reads it.
        if (sslEnabled) {
            gc.setSSLConfig(readSSLConfig(sslConfigFile));
            gc.setSSLEnabled(true);
        }
        try {
            GroupCommunication.init(false, gc);
            Channel c = new Channel();
            c.connect(GroupManager.SYSTEM_GROUP);
            // Tasks from other members arrive on asyncTaskQ. chan is published only after
            // connecting, so channel() reports the network as off until then.
            c.registerReceivingQueue(CacheInternal.asyncTaskQ);
            chan = c;
            // The member's global position serves as the cache id.
            return c.getGlobalPosition();
        } catch (GroupException ge) {
            throw new NetworkException(ge.getMessage(), ge);
        }
    }

    private static SSLConfig readSSLConfig(String file) throws CacheException {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            String ks = p.getProperty("keystore");
            // All six properties are required; only clientAuth may be absent.
            if (p.getProperty("provider") == null || p.getProperty("protocol") == null ||
                p.getProperty("algorithm") == null || p.getProperty("keystoreType") == null ||
                p.getProperty("keystorePassword") == null || ks == null) {
                throw new CacheException(CacheInternal.EXP_INVALID_SSLCONF + file);
            }
            File kf = new File(ks);
            if (!kf.isAbsolute()) {
                // A relative keystore is resolved against the config file's directory, not the
                // working directory. For example, /etc/cache/ssl.properties with keystore ks.jks
                // gives /etc/cache/ks.jks.
                kf = new File(new File(file).getAbsoluteFile().getParentFile(), ks);
            }
            // SSLConfig receives the keystore stream open; it is not closed here.
            return new SSLConfig(p.getProperty("provider"), p.getProperty("protocol"),
                                 p.getProperty("algorithm"), p.getProperty("keystoreType"),
                                 p.getProperty("keystorePassword"), new FileInputStream(kf),
                                 !"false".equalsIgnoreCase(p.getProperty("clientAuth")));
        } catch (IOException e) {
            throw new CacheException(CacheInternal.EXP_INVALID_SSLCONF + file, e);
        }
    }

    /** leaves the cache group */
    static void close() {
        Channel c = chan;
        // chan is cleared before closing, so new sends fail in channel() instead of using a
        // closing channel.
        chan = null;
        if (c != null) {
            c.deregisterReceivingQueue(CacheInternal.asyncTaskQ);
            c.close();
        }
        // Runs even when chan was already null.
        GroupCommunication.term();
    }

    static String getLocalAddress() {
        Address a = getLocalAddressObject();
        return a == null ? null : a.getString();
    }

    static Address getLocalAddressObject() {
        Channel c = chan;
        return c == null ? null : (Address) c.getLocalAddress();
    }

    /** the IP of the first listener this VM owns, or null */
    static String getOriginalListenerName(Vector addrList) {
        for (int i = 0; i < addrList.size(); i++) {
            Address a = (Address) addrList.elementAt(i);
            if (a.isOriginal()) {
                return a.getIPString();
            }
        }
        return null;
    }

    static long getUid() {
        // Unlike getView and isAlive, these need a started network: chan must not be null.
        return chan.getUid();
    }

    static long getTimeStamp() {
        return chan.getTimeStamp();
    }

    static View getView() {
        try {
            return chan == null ? null : chan.getView();
        } catch (GroupException e) {
            // A failure to get the view is reported as null, as when the network is not started.
            return null;
        }
    }

    static boolean isAlive(long uid, long timeStamp) {
        return chan != null && chan.isAlive(uid, timeStamp);
    }

    /**
     * Sends the task to every other member; orderType is the multicast type
     * (0 normal, 1 atomic, 2 total). A reply is awaited through h.resp.
     */
    static void broadcast(Task t, CacheHandle h, int orderType) throws NetworkException {
        deliver(null, t, h, orderType);
    }

    static void send(Address dst, Task t, CacheHandle h) throws NetworkException {
        deliver(dst, t, h, Channel.NORMAL);
    }

    /** sends obj, the object of an UpdateMessage, to one member */
    static void send(Task t, Object obj, Address dst, CacheHandle h) throws NetworkException {
        // Only an UpdateMessage carries obj; it is stored in the message itself, so the task's
        // message changes.
        if (obj != null && t.info instanceof UpdateMessage) {
            ((UpdateMessage) t.info).updateObj = obj;
        }
        deliver(dst, t, h, Channel.NORMAL);
    }

    /** sends a reply; no response is awaited */
    static void memSend(Address dst, Task t, CacheHandle h) throws NetworkException {
        Channel c = channel();
        try {
            transmit(c, dst, t);
        } catch (Exception e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    private static Channel channel() throws NetworkException {
        Channel c = chan;
        // A channel whose group layer is not ready also counts as off.
        if (c == null || !GroupCommunication.isReady()) {
            throw new NetworkException(CacheInternal.EXP_NETOFF);
        }
        return c;
    }

    /** sends to dst, or to all other members when dst is null */
    private static void deliver(Address dst, Task t, CacheHandle h, int orderType)
        throws NetworkException {
        Message m = (Message) t.info;
        Response r = null;
        // No peers: an awaited Response is armed with no members, so the wait completes at once.
        if (!CacheInternal.isDistributed()) {
            r = allocate(m, h);
            if (r != null) {
                r.arm(new Vector(), null);
            }
            return;
        }
        Channel c = channel();
        try {
            if (m instanceof UpdateMessage) {
                UpdateMessage um = (UpdateMessage) m;
                if ((um.objectType & FILE_TYPES) != 0) {
                    // a file can only be attached to a point to point message
                    if (dst == null) {
                        // The file is dropped for a multicast; such objects are sent only point to
                        // point.
                        um.updateObj = null;
                    }
                } else if (um.updateObj != null) {
                    // Serialized once here, so every member receives the same bytes.
                    um.updateObj = toBytes(um.updateObj);
                }
            }
            // Allocated before sending, so the message carries messageId and senderId and a quick
            // reply finds its slot.
            r = allocate(m, h);
            Vector members;
            if (dst == null) {
                ReplyInfo ri = c.multicast(t, orderType);
                // The members expected to reply: the view the multicast reports, or the current
                // one.
                members = (ri != null ? ri.getView() : c.getView()).getMembers();
            } else {
                transmit(c, dst, t);
                // the view's copy carries the position the reply is counted by
                Vector v = c.getView().getMembers();
                int i = v.indexOf(dst);
                members = new Vector();
                // A destination missing from the view is still counted, by its own address.
                members.addElement(i < 0 ? dst : v.elementAt(i));
            }
            if (r != null) {
                r.arm(members, c.getLocalAddress());
            }
        } catch (Exception e) {
            // The slot is freed and h.resp cleared, so no one waits for replies to a message that
            // failed.
            if (r != null) {
                CacheInternal.respQ.freeRespSlot(r.id);
                h.resp = null;
            }
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /** a Response for a message that wants a reply, stored in h.resp */
    private static Response allocate(Message m, CacheHandle h) {
        // Only a message that wants a reply, sent with a handle, gets a Response.
        if (!m.respond || h == null) {
            return null;
        }
        // Creating the queue under the class lock ensures concurrent first senders share one
        // queue.
        synchronized (Net.class) {
            if (CacheInternal.respQ == null) {
                // a local cache has none of its own
                CacheInternal.respQ = new ResponseQ();
            }
        }
        // A handle waits on one Response at a time; an earlier one is freed.
        if (h.resp != null) {
            CacheInternal.respQ.freeRespSlot(h.resp.id);
        }
        Response r = CacheInternal.respQ.allocate();
        m.messageId = r.id;
        m.senderId = CacheInternal.cacheId;
        h.resp = r;
        return r;
    }

    /** sends a task to one member, with the file of a disk-only or stream object attached */
    private static void transmit(Channel c, Address dst, Task t) throws GroupException, IOException {
        Object file = null;
        if (t.info instanceof UpdateMessage) {
            UpdateMessage um = (UpdateMessage) t.info;
            if ((um.objectType & FILE_TYPES) != 0) {
                // The file is taken out of the message, so it travels as an attachment and not in
                // the serialized task; this changes the message.
                file = um.updateObj;
                um.updateObj = null;
            }
        }
        // A String is sent as a file path and a byte array as a stream of its length. Any other
        // file object is dropped, since updateObj is already cleared.
        if (file instanceof String) {
            c.send(dst, t, (String) file);
        } else if (file instanceof byte[]) {
            byte[] b = (byte[]) file;
            c.send(dst, t, new ByteArrayInputStream(b), b.length);
        } else {
            c.send(dst, t);
        }
    }

    private static byte[] toBytes(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CacheObjectOutputStream os = new CacheObjectOutputStream(bos);
        os.writeObject(o);
        // close flushes the object stream before the bytes are taken.
        os.close();
        return bos.toByteArray();
    }

    /** carries out a task another member sent, or records a reply to one of ours */
    static void receive(Task t) {
        Message m = (Message) t.info;
        if (t.taskType == Task.GETLOCK && t.self) {
            // Total order delivers a lock request to its sender too: that marks the request
            // ordered. The task is the one being sent, so it is not changed.
            t = new Task(Task.RESPLOCK, m);
            t.self = true;
        }
        switch (t.taskType) {
        case Task.SEARCHRESULT:
        case Task.SEARCHRESULTLIST:
            // The result data is attached first, then the case falls through to record the status.
            CacheInternal.respQ.attach(m.messageId, (UpdateMessage) m,
                                       t.taskType == Task.SEARCHRESULTLIST);
            // fall through
        case Task.RESPOND:
            // A reply that record does not accept goes back on asyncTaskQ to be tried again; yield
            // lets other threads run first.
            if (!CacheInternal.respQ.record(m.messageId, m.senderId, (int) m.objectType,
                                            m.exception, m.cacheName, m.qualifier)) {
                CacheInternal.asyncTaskQ.putTask(t);
                Thread.yield();
            }
            return;
        case Task.RESPLOCK:
            if (!CacheInternal.respQ.awaitOwnership(m.messageId, m.senderId, t.self,
                                                    (int) m.objectType)) {
                CacheInternal.asyncTaskQ.putTask(t);
                Thread.yield();
            }
            return;
        default:
            // Other tasks delivered back to their sender are ignored.
            if (t.self) {
                return;
            }
        }

        // A pooled handle, always returned.
        CacheHandle h = CacheHandleQ.getHandle();
        try {
            serve(t, m, h);
        } finally {
            CacheHandleQ.releaseHandle(h);
        }
    }

    /** does the work of a request and sends the reply the sender waits for */
    private static void serve(Task t, Message m, CacheHandle h) {
        int rtype = Task.RESPOND;
        // 1 is the status of a plain success; failures below set 2, and found returns 4 when the
        // object is missing.
        long status = 1;
        Object data = null;
        UpdateMessage reply = null;
        Exception failure = null;
        try {
            switch (t.taskType) {
            case Task.INVALIDATE:
                h.remoteInvalidate(m.name, m.qualifier, m.destroy, m.excluded == 1);
                break;
            case Task.DISABLE:
                h.remoteDisable(m.name, m.qualifier, m.excluded == 1);
                break;
            case Task.ENABLE:
                h.remoteEnable(m.name, m.qualifier, m.excluded == 1);
                break;
            case Task.UPDATE:
                try {
                    // UPDATE ignores a missing copy; REMOTEUPDATE lets ObjectNotFoundException
                    // reach the failure reply.
                    h.updateRemote((UpdateMessage) m, t.taskType);
                } catch (ObjectNotFoundException e) {
                    // no copy here: nothing to update
                }
                break;
            case Task.REMOTEUPDATE:
                h.updateRemote((UpdateMessage) m, t.taskType);
                break;
            case Task.NETSEARCH:
            case Task.REMOTEREQUEST:
            case Task.NETSEARCHLIST:
                rtype = t.taskType == Task.NETSEARCHLIST ? Task.SEARCHRESULTLIST : Task.SEARCHRESULT;
                // Files are attached only for REMOTEREQUEST and NETSEARCHLIST, not for NETSEARCH.
                reply = found(h, m, t.taskType != Task.NETSEARCH);
                break;
            case Task.GETLOCK:
                rtype = Task.RESPLOCK;
                status = h.findOwner(m.name, m.qualifier, m.group, t, ((LockMessage) m).owner);
                if (status == 3) {
                    // queued as remote waiter: Bucket.releaseLock answers it
                    return;
                }
                break;
            case Task.CACHEWATCH:
                rtype = Task.SEARCHRESULTLIST;
                String text = watch(m);
                // The text travels serialized; an unknown command gets a reply with no data.
                data = text == null ? null : toBytes(text);
                break;
            case Task.FLUSH:
                // Any other name invalidates.
                if ("destroy".equals(m.name)) {
                    CacheInternal.globalDestroy(false);
                } else {
                    CacheInternal.globalInvalidate(false);
                }
                break;
            case Task.DISKUPDATE:
                h.updateDisk((DiskMessage) m);
                break;
            case Task.DISKSEARCH:
                // a non-null reply keeps the sender from freeing a record still used here
                rtype = Task.SEARCHRESULTLIST;
                data = h.checkDiskRef((DiskMessage) m) ? Boolean.TRUE : null;
                break;
            case Task.DISKMAP:
                rtype = Task.SEARCHRESULTLIST;
                data = h.getGlobalDiskMap(m);
                break;
            default:
                // Unknown task types get no reply, even when the sender waits for one.
                return;
            }
        } catch (Exception e) {
            CacheInternal.exceptionLog("[Net] ", e);
            failure = e;
            status = 2;
            // A failure discards any search result, so the reply below is a plain status message.
            reply = null;
        }

        try {
            if (m.respond) {
                if (reply == null) {
                    reply = new UpdateMessage(m.name, m.qualifier, m.group, null, status, data, 0, false);
                }
                if (failure != null) {
                    reply.exception = failure;
                    // The host name if known, otherwise the cache address.
                    reply.cacheName = CacheInternal.cacheHostName != null ?
                        CacheInternal.cacheHostName : CacheInternal.cacheAddress;
                }
                reply.messageId = m.messageId;
                reply.senderId = CacheInternal.cacheId;
                // a new Task: the received one may have been written to the sender's stream
                // already (total order through this coordinator), and a stream sends a repeated
                // object as a back reference to its old state
                memSend((Address) t.replyAddr, new Task(rtype, reply), null);
            }
        } catch (Exception e) {
            // A failed reply is only logged here.
            CacheInternal.exceptionLog("[Net] ", e);
        }
    }

    /**
     * The reply to a search: the object serialized, or the file of a disk-only
     * or stream object (attached, in HTTP mode only); status 4 when not found.
     */
    private static UpdateMessage found(CacheHandle h, Message m, boolean files) throws IOException {
        Mdslot s = h.remoteSearch(m.name, m.qualifier, m.group, (int) m.objectType, false);
        Object o = null;
        long type = 1;
        // Only a valid slot counts as found.
        if (s != null && (s.state & CacheInternal.OBJECT_VALID) != 0) {
            o = s.object;
            if ((s.state & FILE_TYPES) != 0) {
                // A slot with both bits set is reported as a stream.
                type = (s.state & CacheInternal.OBJECT_STREAM) != 0 ?
                    CacheInternal.OBJECT_STREAM : CacheInternal.OBJECT_DISKONLY;
                // The file goes only when files are wanted, in HTTP stream mode, and the object is
                // a path or bytes; otherwise the reply says not found.
                if (!files || GroupCommunication.getMode() != GroupConfig.MODE_HTTPSTREAM ||
                    !(o instanceof String || o instanceof byte[])) {
                    o = null;
                }
            } else if (o != null) {
                o = toBytes(o);
            }
        }
        if (o == null) {
            return new UpdateMessage(m.name, m.qualifier, m.group, null, 4, null, 0, false);
        }
        UpdateMessage um = new UpdateMessage(m.name, m.qualifier, m.group, null, type, o,
                                             s.objStatus.createTime, false);
        um.ttlInterval = s.ttlInterval;
        um.idleTime = s.idleTime;
        return um;
    }

    /** the text of a CACHEWATCH command */
    private static String watch(Message m) {
        String who = "Cache " + CacheInternal.cacheId + " at " + CacheInternal.cacheAddress;
        if ("listobj".equals(m.name)) {
            return CacheInternal.dumpToString(m.qualifier);
        } else if ("getconfig".equals(m.name)) {
            return CacheInternal.getConfig();
        } else if (CacheWatchUtil.LOGSEVERITY_.equals(m.name)) {
            int old = CacheInternal.logger.getSeverity();
            // The new severity travels in objectType.
            Cache.setLogSeverity((int) m.objectType);
            return who + ", set logger severity, old=" + old + ", new=" + m.objectType;
        } else if ("netdump".equals(m.name)) {
            CacheInternal.dump();
            return who + " dump completed.";
        } else if ("groupdump".equals(m.name)) {
            GroupCommunication.dump();
            return who + " group dump completed.";
        }
        return null;
    }

    /** a member joined or left */
    static void resetView(View oldView, View newView) {
        // Disk housekeeping runs only when a disk path is configured.
        if (CacheInternal.cAttr.diskPath != null) {
            // If this cache has just become disk leader, it cleans the lock file left in the disk
            // directory.
            if (CacheInternal.setDiskLeader(oldView, newView)) {
                CacheInternal.asyncTaskQ.putTask(new Task(Task.CLEANLOCK, null));
            }
            Vector members = newView.getMembers();
            Vector old = oldView == null ? new Vector() : oldView.getMembers();
            for (int i = 0; i < old.size(); i++) {
                // One DEATHDETECTION task is queued however many members left.
                if (!members.contains(old.elementAt(i))) {
                    // clean the disk dirs of departed members
                    CacheInternal.asyncTaskQ.putTask(new Task(Task.DEATHDETECTION, null));
                    break;
                }
            }
        }
        if (CacheInternal.respQ != null) {
            // The Response queue is told the new members.
            CacheInternal.respQ.retain(newView.getMembers());
        }
    }
}
