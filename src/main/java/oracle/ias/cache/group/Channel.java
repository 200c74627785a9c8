/*
 * Gives one member a handle on a named group. Each send overload funnels into the private send,
 * and each multicast and nodecast overload funnels into the four-argument multicast. Both paths
 * check GroupCommunication readiness, build a Packet and hand it to Transport. Multicasts pick a
 * path by type bits: atomic ones run under a JVM-wide lock, and total-ordered ones are broadcast
 * here when this member is the coordinator named by FailureDetector, or passed to Transport
 * otherwise. View and delivery queries read the group's current view info from GroupManager under
 * its read lock.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

public class Channel {
  /**
   * Null until connect and again after disconnect; close uses it to tell whether a disconnect is
   * due, and the multicast, queue and view calls pass it as the group key.
   */
  String grpName = null;

  /**
   * The type values are bit flags tested with &: ATOMIC is bit 1, TOTAL is bit 2, and NORMAL sets
   * no bits.
   */
  public final static int NORMAL = 0;

  public final static int ATOMIC = 1;

  public final static int TOTAL = 2;

  /**
   * Static, so atomic multicasts from every Channel in the JVM are built and sent one at a time.
   */
  static byte[] atomic_lock = new byte[0];

  /**
   * A total-ordered packet is numbered and handed on under this lock, so that the serial numbers
   * of a member follow the order in which its packets are sequenced; MessageBuffer.hasDelivered
   * takes a higher serial number from a member as an older, delivered packet.
   */
  static byte[] total_lock = new byte[0];

  public Channel() {
  }

  /**
   * Exceptions from disconnect are dropped so close can be called in any state; an unconnected
   * channel is left as it is.
   */
  public void close() {
    try {
      if (grpName != null) {
        disconnect();
      }
    }
    catch (Exception e) {
    }
  }

  public void connect(String gName) throws GroupException {
    grpName = gName;
  }

  public void disconnect() throws GroupException {
        grpName = null;
  }

  public void send(Object dst, Serializable msg) throws
      GroupException, IOException {
    send(dst, msg, 0, null, null, 0);
  }

  public void send(Object dst, Serializable msg, String attached) throws
      GroupException, IOException {
    send(dst, msg, 0, attached, null, 0);
  }

  public void send(Object dst, Serializable msg, InputStream stream, long size) throws
      GroupException, IOException {
    send(dst, msg, 0, null, stream, size);
  }

  public void send(Object dst, Serializable msg, long size) throws
      GroupException, IOException {
    send(dst, msg, size, null, null, 0);
  }

  public void send(Object dst, Serializable msg, long size, String attached) throws
      GroupException, IOException {
    send(dst, msg, size, attached, null, 0);
  }

  public void send(Object dst, Serializable msg, long size, InputStream
                   stream, long streamSize) throws
      GroupException, IOException {
    send(dst, msg, size, null, stream, streamSize);
  }

  /**
   * Checks run before the Packet is built, so a rejected call sends nothing: not ready, an
   * attached file name outside HTTP-stream mode, or a destination that is not an Address each
   * raise a GroupException. A GroupException from building or sending passes through unchanged,
   * while any other exception is wrapped with its text appended to EXP_GRP_BASE.
   */
  private void send(Object dst, Serializable msg, long size, String attached, InputStream
                    stream, long streamSize) throws
      GroupException, IOException {
    if (!GroupCommunication.isReady()) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }

    // attached files are only allowed in mode 2
    if (GroupCommunication.getMode() != GroupConfig.MODE_HTTPSTREAM && attached != null) {
      throw new GroupException(GroupCommunication.EXP_GRP_WRONG_MODE);
    }

    if (! (dst instanceof Address)) {
      throw new GroupException(GroupCommunication.EXP_GRP_INVALIDADDR);
    }

    try {
      Packet p = new Packet(dst, msg);
      // A size of 0 or less keeps the Packet's own size; the stream and its size are set only when
      // a stream is given.
      if (size > 0) {
        p.setSize(size);
      }
      if (attached != null) {
        p.setAttachedFileName(attached);
      }
      if (stream != null) {
        p.setInputStream(stream);
        p.setStreamSize(streamSize);
      }
      Transport.send(p);
    }
    catch (GroupException ge) {
      throw ge;
    }
    catch (Exception e) {
      throw new GroupException(GroupCommunication.EXP_GRP_BASE + e.toString(), e);
    }
  }

  public ReplyInfo multicast(Serializable msg) throws GroupException, IOException {
    return multicast(msg, NORMAL, false, 0);
  }

  public ReplyInfo multicast(Serializable msg, long size) throws GroupException, IOException {
    return multicast(msg, NORMAL, false, size);
  }

  public ReplyInfo multicast(Serializable msg, int type) throws GroupException, IOException {
    return multicast(msg, type, false, 0);
  }

  public ReplyInfo multicast(Serializable msg, int type, long size) throws GroupException, IOException {
    return multicast(msg, type, false, size);
  }

  public ReplyInfo multicast(Serializable msg, int type, boolean nocast) throws GroupException, IOException {
    return multicast(msg, type, nocast, 0);
  }

  public ReplyInfo multicast(Serializable msg, int type, boolean nocast, long size) throws GroupException, IOException {
    ReplyInfo rinfo = null;

    if (!GroupCommunication.isReady()) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }

    // TOTAL outranks ATOMIC: a type of 3, with both bits set, becomes 2, so it takes the
    // total-ordered path below and not the atomic one.
    if ( (type & TOTAL) != 0) {
      type = TOTAL;
    }

    try {
      if ( (type & ATOMIC) != 0) {
        synchronized (atomic_lock) {
          Packet p = new Packet(type, grpName, msg);
          if (nocast) {
            p.setNodeCast(true);
          } if (size > 0) {
            p.setSize(size);
          }
          rinfo = Transport.multicast(p);
        }
      } else {
        // Total-ordered multicasts share total_lock; any other type locks a freshly made array
        // that no other thread holds, so normal multicasts do not wait on each other.
        synchronized (type == TOTAL ? total_lock : new byte[0]) {
        Packet p = new Packet(type, grpName, msg);
        if (nocast) {
          p.setNodeCast(true);
        }
        if (size > 0) {
          p.setSize(size);
        }
        // Here type has no ATOMIC bit; with no TOTAL bit either, as for NORMAL, the packet goes
        // out as a plain multicast.
        if ( (type & TOTAL) == 0) {
          rinfo = Transport.multicast(p);
        }
        else {
          // Only the coordinator multicasts a total-ordered packet itself; any other member passes
          // it to Transport.sendTotalOrderedMsg.
          Address ca = FailureDetector.getCoordinator();
          if (Transport.isMyself(ca)) {
            rinfo = Transport.multicastTotalOrderedMsg(p);
          }
          else {
            rinfo = Transport.sendTotalOrderedMsg(p);
          }
        }
        }
      }
    }
    catch (GroupException ge) {
      throw ge;
    }
    catch (Exception e) {
      throw new GroupException(GroupCommunication.EXP_GRP_BASE + e.toString(), e);
    }
    return rinfo;
  }

  /**
   * nodecast is multicast with nocast set, which marks the Packet with setNodeCast(true).
   */
  public ReplyInfo nodecast(Serializable msg) throws GroupException, IOException {
    return multicast(msg, NORMAL, true);
  }

  public ReplyInfo nodecast(Serializable msg, long size) throws GroupException, IOException {
    return multicast(msg, NORMAL, true, size);
  }

  public ReplyInfo nodecast(Serializable msg, int type) throws GroupException, IOException {
    return multicast(msg, type, true);
  }

  public ReplyInfo nodecast(Serializable msg, int type, long size) throws GroupException, IOException {
    return multicast(msg, type, true, size);
  }

  public Object receive(long msec) throws GroupException {
    throw new GroupException("Not Implemented Yet.");
  }

  public void registerReceivingQueue(MessageQueue ch) {
    Transport.registerReceivingQueue(grpName, ch);
  }

  public void deregisterReceivingQueue(MessageQueue ch) {
    Transport.deregisterReceivingQueue(grpName, ch);
  }

  /**
   * The flag lets finally release the read lock only after acquireReadLock has returned, so a
   * failure while getting the lock releases nothing. A null view is reported only after the lock
   * has been released.
   */
  public View getView() throws GroupException {
    View v = null;
    boolean lockedViewInfo = false;
    try {
      GroupManager.getCurrentViewInfoRWLock(grpName).acquireReadLock();
      lockedViewInfo = true;
      v = GroupManager.getCurrentViewInfo(grpName).getView();
    }
    catch (Exception e) {
      throw new GroupException(GroupCommunication.EXP_GRP_BASE + e.toString(), e);
    }
    finally {
      if (lockedViewInfo) {
        GroupManager.releaseCurrentViewLock(grpName, true);
      }
    }

    if (v == null) {
      throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL +
                               GroupCommunication.EXP_GRP_VIEWNULL);
    }
    return v;
  }

  public Object getLocalAddress() {
    return Transport.getLocalAddress();
  }

  /**
   * These three getters read from the local Address held by Transport, not from the group view.
   */
  public int getGlobalPosition() {
    Address a = Transport.getLocalAddress();
    return a.getPosition();
  }

  public long getUid() {
    Address a = Transport.getLocalAddress();
    return a.getUid();
  }

  public long getTimeStamp() {
    Address a = Transport.getLocalAddress();
    return a.getTimeStamp();
  }

  /**
   * The group name itself serves as the group address; an unconnected channel raises
   * EXP_GRP_INVALIDCHANNEL.
   */
  public Object getGroupAddress() throws GroupException {
    if (grpName == null) {
      throw new GroupException(GroupCommunication.EXP_GRP_INVALIDCHANNEL);
    }
    return grpName;
  }

  public boolean isAlive(long uid) {
    return isAlive(uid, 0L);
  }

  /**
   * A timeStamp of 0 matches any timestamp of the uid. With a member of uid 7 at timestamp 100,
   * isAlive(7, 0) and isAlive(7, 100) are true and isAlive(7, 99) is false. A null view gives
   * false, and any exception is logged at WARNING and also gives false.
   */
  public boolean isAlive(long uid, long timeStamp) {
    boolean retVal = false;

    boolean lockedViewInfo = false;
    try {
      GroupManager.getCurrentViewInfoRWLock(grpName).acquireReadLock();
      lockedViewInfo = true;

      View v = GroupManager.getCurrentViewInfo(grpName).getView();
      if (v != null) {
        Vector m = v.getMembers();
        for (int i = 0; i < m.size(); i++) {
          Address a = (Address)m.elementAt(i);
          if (a.getUid() == uid) {
            if (a.getTimeStamp() == timeStamp || timeStamp == 0) {
              retVal = true;
              break;
            }
          }
        }
      }
    }
    catch (Exception e){
      if(GroupCommunication.shouldLog(GroupCommunication.WARNING))
      {
         GroupCommunication.log("Unable to detect uid: "+uid+". Ingored Exception: ", e);
      }
    }
    finally {
      if (lockedViewInfo) {
        GroupManager.releaseCurrentViewLock(grpName, true);
      }
    }
    return retVal;
  }

  /**
   * True only when a message buffer exists and its hasReceivedAll accepts the vector; a missing
   * buffer or any exception gives false, using the same read-lock pattern as getView.
   */
  public boolean hasReceivedAll(long[] vector) {
    boolean retVal = false;
    boolean lockedViewInfo = false;
    try {
      GroupManager.getCurrentViewInfoRWLock(grpName).acquireReadLock();
      lockedViewInfo = true;

      MessageBuffer mb = GroupManager.getCurrentViewInfo(grpName).getMessageBuffer();
      if (mb != null) {
        retVal = mb.hasReceivedAll(vector);
      }
    }
    catch (Exception e){
      if(GroupCommunication.shouldLog(GroupCommunication.WARNING))
      {
         GroupCommunication.log("Ingored Exception: ", e);
      }
    }
    finally {
      if (lockedViewInfo) {
        GroupManager.releaseCurrentViewLock(grpName, true);
      }
    }
    return retVal;
  }
}
