package oracle.ias.cache.group;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>The <code>Receiver</code> listens to an input stream and handles incoming
 * group communication messages.</p>
 */

public class Receiver extends Thread {

  /**
   * The lock for coordinator.
   */

  static byte[] coordinator_lock = new byte[0];

  /**
   * The lock for member view updates.
   */

  static byte[] member_lock = new byte[0];

  /**
   * The lock for totally ordered delivery.
   */

  static byte[] total_lock = new byte[0];

  /**
   * The receiver's working flag.
   */

  volatile boolean work = true;

  /**
   * The end point this receiver reads from.
   */

  EndPoint ep;

  static int counter = 0; 

  private boolean lazyInit_;
  private Socket acceptedSocket_;
  private boolean gracefulClosed_;

  /**
   * <p>Creates a receiver.</p>
   *
   * @param ep The end point to read from.
   */

  public Receiver(EndPoint ep) {
    super(Transport.getRTG(), "receiver");
    this.ep = ep;
    if (ep != null && ep.addr != null)
       setName("EndPoint Receiver [" + ep.getShortName() + "]"); 
    setDaemon(true);
    // The end point is supplied up front, so run() skips init().
    lazyInit_ = false;
  }

  /**
   * <p>Creates a receiver that is initialized lazily.</p>
   *
   * @param s The accepted socket.
   */

  public Receiver(Socket s) throws GroupException, IOException {
    super(Transport.getRTG(), "receiver");
    acceptedSocket_ = s;
    setDaemon(true);
    lazyInit_ = true;
  }
  
  /**
   * Builds the end point from the accepted socket's remote address and port and makes this
   * receiver its handler. It runs on the receiver's own thread, so a failure ends only this
   * connection.
   */
  public void init() throws IOException, GroupException {
    Address address = new Address(acceptedSocket_.getInetAddress(),
                                  acceptedSocket_.getPort());
    ep = new EndPoint(address, acceptedSocket_);
    ep.handler = this;
    if (ep != null && ep.addr != null)
      setName("EndPoint Receiver [" + ep.getShortName() + "]");     
  }

  /**
   * <p>The receiver's main loop.</p>
   *
   * <p>Loops while <code>work</code> is set, listens to the EndPoint, and calls
   * the handling code for the type of the incoming packet.</p>
   *
   * @see oracle.ias.cache.group.Receiver#work
   */

  public void run() {

    Packet cmsg = null;
    // If the Receiver is lazily created, we need to initialize it.
    // It may throw an IOException. Then the Receiver thread will be
    // terminated.
    try {
      if (lazyInit_) init(); 
    } catch (Exception e) {
      if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
        GroupCommunication.log("Unable to establish incoming connection.", e); 
      return;
    }

    // Each try sleeps 10 ms, so giving up after 10001 tries takes at least about 100 seconds.
    // Interrupts are swallowed and do not shorten the wait.
    int timeout = 0;

    // Wait for the transport to become ready, giving up after 10000 tries.
    while (!Transport.isReady()) {
      timeout++;
      try {
        Thread.sleep(10);
      } catch (Exception e) {}
      if (timeout > 10000) { 
        if (GroupCommunication.shouldLog(GroupCommunication.FATAL))
          GroupCommunication.log("Error: Initialization TimeOut, receiver thread quit.");
          
        return;
      }
    }

    // Clearing work takes effect only after the current read returns.
    while (work) {

      // Read the next packet from the end point.
      try {
        cmsg = ep.read();
        if (cmsg == null) {
          // A null read is handled exactly like a read failure.
          throw new GroupException(GroupCommunication.EXP_GRP_CON_TERMINATED); 
        }
        // Set before dispatch so handlers and deliver() can tell packets this node sent.
        cmsg.fromMyself = Transport.getLocalAddress().equals(cmsg.source);
        if (GroupCommunication.shouldLog(GroupCommunication.DEBUG))
          GroupCommunication.log("Received: " + cmsg);
        else if (GroupCommunication.shouldLog(GroupCommunication.INFO))
          GroupCommunication.log("Received: " + cmsg.getType() + " from " + cmsg.source.toString(true));        
      }
      catch (Throwable e) {
        try {
          // Failures are reported only while the layer is up and this receiver was not stopped. A
          // stopped or early receiver just closes its end point.
          if (GroupCommunication.isReady() && work) 
            {
              Address address = null;
              if (ep != null) address = ep.addr;
     
              // gracefulClosed_ is set by TERM, so a close that was asked for logs at TRACE, not
              // WARNING.
              if (gracefulClosed_ && GroupCommunication.shouldLog(GroupCommunication.TRACE))
                GroupCommunication.log("Gracefully disconnected from " + address + ". "); 
              else if (!gracefulClosed_ && GroupCommunication.shouldLog(GroupCommunication.WARNING))
                GroupCommunication.log("Warning: Lost connection to " + address + ". " + e.getMessage());

              synchronized (coordinator_lock) {
                // Readiness is checked again inside the lock because it may change while waiting
                // for coordinator_lock.
                if (Transport.isReady())       
                    FailureDetector.failureDetected(ep.addr, coordinator_lock);
              }
            }  
          ep.close();
        }
        catch (Throwable e1) {
        }       
        // The thread ends here for good; talking to this peer again needs a new Receiver.
        return;    
      }

    switch (cmsg.type) {

        // REGISTER
        // REQUEST
     
        case Packet.REGISTER: {
          // From here on this connection is looked up by the sender's address.
          ep.addr = cmsg.source;
          Transport.endPointList.put(ep.addr, ep);
          try {
            // Only a registration with no destination makes this node admit the sender as a new
            // member.
            if (cmsg.destination == null) {
              View msg;
              Packet r;
              // Slot, uid, timestamp, list append and view snapshot happen under coordinator_lock.
              // READY handling and failure detection then never see a half-added member.
              synchronized (coordinator_lock) {

                // Here, we only add the new arrived member into
                // the member list.
          
                // Set the position
                int position = Transport.findEmptySlot(Transport.getAddrList());
                ep.addr.setPosition(position);                 
                        
                // Increment the global UID and assign it to the member.
                Address.incGUid();
                // The shared counter is bumped first; e.g. global uid 7 gives the new member 8.
                ep.addr.setUid(Address.getGUid());
                    
                // Set the time stamp...
                ep.addr.setTimeStamp(System.currentTimeMillis());

                Transport.addrList.addElement(ep.addr);

                // Taken after the append, so the reply view includes the new member.
                msg = GroupManager.currentAddrList(GroupManager.SYSTEM_GROUP);
          
                // Reply with the new view.
                r = new Packet(Packet.NEW_VIEW, 0, 
                               Transport.ssep.addr, cmsg.source, msg);
              }

              // Written outside coordinator_lock; ep.lock orders writes on this connection only.
              synchronized (ep.lock) {
                ep.write(r);
              }

              if (GroupCommunication.shouldLog(GroupCommunication.DEBUG))
                GroupCommunication.log("Reply REGISTER message to " +
                cmsg.source.toString(true) + ". View: " + msg);
            }
            // A registration addressed to a given member gets a plain reply.
            else {
              Packet r = new Packet(Packet.ACK, 0, 
                 Transport.ssep.addr, cmsg.source, null); 

              synchronized (ep.lock) {
                ep.write(r);
              }
            }
          } catch (Exception e) {
            if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
              GroupCommunication.log("Can't reply REGISTER message to " + ep.addr, e);
          }
          break; }

        // NEW VIEW
        // RECEIVED FROM
        // MY COORDINATOR
     
        case Packet.NEW_VIEW: {
        // member_lock is also taken by FLUSHOVER, so installing a view and updateView never
        // interleave.
        synchronized (member_lock) {
        try {

          View v = (View) cmsg.message;

          int cid = v.getCid();
          // Valid indexes are 0 to size-1. An out-of-range index leaves the coordinator unchanged,
          // but the view is still installed.
          if ((cid >= 0) && (cid < v.size()))
          {
             FailureDetector.setCoordinator((Address)v.getMembers().elementAt(cid));
          }
          else if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                GroupCommunication.log("Invalid coordinator index:" + cid + ". Expected range: 0-" + v.size());

          // Update local Transport's addrList.
          Vector list = ((View) cmsg.message).getMembers();
          Transport.setAddrList(list);

          // Keep the global UID at least as large as the newest member's.
          Address tmpAddr = (Address)list.lastElement();
          // An empty member list throws here and is logged below. E.g. last uid 12 and local 9
          // sets 12, so the next increment gives 13.
          if (tmpAddr.getUid() > Address.getGUid()){
            Address.setGUid(tmpAddr.getUid());
          }

          // update the new view
          GroupManager.setView((View) cmsg.message);

          // update the latest viewInfo
          GroupManager.flush(cmsg);
        }
        catch (Exception e) {

          // Errors during shutdown are expected and not logged.
          if (!Transport.terminated) {
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Can't handle a NEW_VIEW message. Got packet: "+cmsg, e);            
          }
        }
        break; }}

        // READY
        // RECEIVED FROM
        // A NEW MEMBER

        case Packet.READY: {
        // Joining runs under coordinator_lock, serialized with REGISTER and failure handling.
        synchronized (coordinator_lock) {
        try {

          GroupManager.joinGroup(GroupManager.SYSTEM_GROUP, cmsg);

        } catch (Exception e) {
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Can't reply READY message to " + ep.addr, e);
        }
        break; }}

        // PING
        // RECEIVED FROM
        // NEW MEMBER OR
        // OTHER MEMBER

        case Packet.PING: {
        try {
          // Recorded first, so the monitor sees the contact even if the rest fails.
          Monitor.getInstance().gotPinged();

          // Update the message buffer of the view this ping belongs to,
          // then answer with a PING_ACK carrying the current receive array
          // and TONumber.
          ViewInfo currViewInfo = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP,cmsg.getVid());
          // With no view info for the ping's view the buffer is left alone, but the ack is still
          // sent.
          if(currViewInfo!=null) {
              MessageBuffer mb = currViewInfo.getMessageBuffer();
              if(mb!=null) {
                  mb.cleanup(cmsg.getReceiveArray());
                  mb.update(cmsg);
              }
          }
          Packet pingAck = new Packet(Packet.PING_ACK, 0, Transport.getLocalAddress(), 
                                 (Address) (cmsg.getSourceAddress()), null);

          // The read lock guards only fetching the reference; the buffer is used after release.
          GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
          ViewInfo currentViewInfo = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
          GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

          MessageBuffer mb = currentViewInfo.getMessageBuffer();
          pingAck.setReceiveArray(mb.getReceiveVector());

          pingAck.setReceivedTONumber(mb.getReceivedTONumber());

          Transport.send(pingAck);
          
        }
          catch (Exception e) {
            // if the GC layer is terminated we do not need to report this.
            if (!Transport.terminated) {
            
            if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
              GroupCommunication.log("Unable to handle PING request. Got packet: "+cmsg, e);
            }
          }
          catch (java.lang.Error jle) {
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Ping error", jle);
        }

        break; } 

        // PING_ACK
        // RECEIVED FROM
        // NEW MEMBER OR
        // OTHER MEMBERS

        case Packet.PING_ACK: {
        try {

          // notify the monitor when got ping ack, then merge the sender's
          // receive array into the message buffer of its view.
          Monitor.getInstance().gotReply((Address)cmsg.getSourceAddress());
          ViewInfo pingViewInfo = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP,cmsg.getVid());
          if(pingViewInfo!=null) {
              MessageBuffer messageBuffer = pingViewInfo.getMessageBuffer();          
              if(messageBuffer!=null) {
                  // The sender's receive array is merged before the packet itself.
                  messageBuffer.update(cmsg.getReceiveArray(),cmsg.getSenderIndex());
                  messageBuffer.update(cmsg);
              }
          }
        } catch (Exception e) {
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Ping_ACK exception", e);
        }
        break; }

        // FORWARDED PACKET
        // RECEIVED FROM
        // OTHER MEMBER

        case Packet.FORWARD: {
        try {

          GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();

          ViewInfo currentViewInfo = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP);

          GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

          View currentView = currentViewInfo.getView();
          MessageBuffer messageBuffer = currentViewInfo.getMessageBuffer();

          // The payload is the real packet. Same view delivers now, a later view is held, an
          // earlier view is dropped.
          Packet rcvMsg = (Packet)cmsg.getMessage();
          if (rcvMsg.getVid() == currentView.getVid())
          {     
             deliver(rcvMsg, messageBuffer); 
          }
          else if (rcvMsg.getVid() > currentView.getVid())
          {
             ViewInfo msgViewInfo = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP,rcvMsg.getVid());
             // A later view without view info throws here and is only logged.
             MessageBuffer msgMsgBuffer = msgViewInfo.getMessageBuffer();
             if(msgMsgBuffer!=null) msgMsgBuffer.hold(rcvMsg);
             else throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
                                           GroupCommunication.EXP_GRP_VIEWINFOEMPTY);
          }
        }
        catch (Exception e) {
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Unable to forward packet: "+cmsg, e);
        }

        break; }

        // DELIVER REQUEST

        case Packet.DELIVER: {
        try {

          Packet tobedlvrd = (Packet)cmsg.getMessage();
          GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();

          ViewInfo currentViewInfo = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP);

          GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

          View currentView = currentViewInfo.getView();
          MessageBuffer messageBuffer = currentViewInfo.getMessageBuffer();

          // Any other view, earlier or later, is held if its view info still exists; otherwise the
          // packet is dropped.
          if (tobedlvrd.getVid() == currentView.getVid())
            deliver(tobedlvrd, messageBuffer);
          else   {
              // held in the buffer of the packet's own view; none is left for an old view
              ViewInfo viewInfo=GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP,tobedlvrd.getVid());
              if (viewInfo != null) {
              MessageBuffer mBuffer = viewInfo.getMessageBuffer();                  
              mBuffer.hold(tobedlvrd);                   
              }
          }

        }
        catch (Exception e) {
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Unable to handle DELIVER request. Got packet: "+cmsg, e);
        }

        break; }

        // FLUSH VIEW
        // RECEIVED FROM
        // MY COORDINATOR

        case Packet.FLUSH: {
           // Start at 0 so the error log has values even if it fails before they are read.
           int viewVid = 0;
           int cmsgViewVid = 0;
           synchronized(coordinator_lock) {
              try {

              GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();

              ViewInfo viewInfo = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP);
              View view = viewInfo.getView();
              GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

              viewVid = view.getVid();
              cmsgViewVid = cmsg.getVid();
              // A flush for any view but the latest one is ignored.
              if (cmsgViewVid == viewVid)
                 GroupManager.endFlush(cmsg);
              }
              catch (Exception e) {
                if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                  GroupCommunication.log("Unable to flush view from: " + cmsgViewVid + " to " + viewVid, e);

              }
        }
        break; }

        // FLUSH OVER
        // RECEIVED FROM
        // MY COORDINATOR

        case Packet.FLUSHOVER: {
        synchronized (member_lock) {  

        try {

          GroupManager.updateView(GroupManager.SYSTEM_GROUP);

        }
        catch (Exception e) {
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Unable to handle FLUSHOVER request: "+cmsg, e);
        }
        break; }}

        // USER MESSAGE
        // (MAY CARRY A TEST COMMAND)

        case Packet.USER_MSG: {
          // These flags record which read locks are held, so finally releases exactly those.
          boolean currentLocked = false;
          boolean deliverLocked = false;

          if (cmsg.getMessage() instanceof TestCommand) {
            TestCommand tc = (TestCommand)cmsg.getMessage();

            // Test commands aimed at this member are skipped.
            if (tc.getTarget() instanceof String ||
                Transport.isMyself((Address)tc.getTarget())) {
              switch (tc.getAction()) {
                default:
                  // continue resumes the read loop, so nothing below runs for this packet.
                  continue;
              }
            }
          }

          // An Address destination means point-to-point; anything else takes the view-ordered
          // path.
          if (cmsg.destination instanceof Address) {
         
            // Point-to-point message: process it first.
            process(cmsg);
           
            try {

              ViewInfo viewInfo = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP, cmsg.getVid());
              // break leaves the switch; the packet was already processed, only the buffer update
              // is skipped.
              if(viewInfo==null || viewInfo.getView()==null ) break;
              MessageBuffer messageBuffer = viewInfo.getMessageBuffer();
              // -1 means the packet carries no total-order number.
              if(cmsg.getReceivedTONumber()!=-1) messageBuffer.update(cmsg);

            } 
            catch (Exception e) {
              if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                GroupCommunication.log("Internal Error: Can't process USER MSG from " +
                cmsg.source.toString(true), e);
            }
          }
          else {

            // lock to synchronize MESSAGE and VIEW CHANGED

            try {

              // The deliver lock is taken first and held for the whole message. The current-view
              // lock is dropped once the view info is read.
              GroupManager.getDeliverRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
              deliverLocked = true;
              GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
              currentLocked = true;
              ViewInfo currentViewInfo = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
              View currentView = currentViewInfo.getView();
              MessageBuffer messageBuffer = currentViewInfo.getMessageBuffer();
              if (currentLocked) {
                 GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                 currentLocked = false;
              }

              // Keep the local sequencer at least as large as any seen.

              if(cmsg.getSequenceNumber()>Packet.getSequencer())
              {
                // The local sequencer never goes down; e.g. local 5 and packet 9 leaves 9.
                Packet.setSequencer(cmsg.getSequenceNumber());
              }
      
              if(cmsg.getVid() > currentView.getVid())
              {
                ViewInfo msgViewInfo = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP, cmsg.getVid());
                MessageBuffer msgMsgBuffer;
                // If the later view has no view info yet, the message is dropped.
                if(msgViewInfo!=null) {

                  msgMsgBuffer = msgViewInfo.getMessageBuffer();
                  if(GroupCommunication.shouldLog(GroupCommunication.DEBUG))
                    GroupCommunication.log("Holding message: "+cmsg+", for current view: "+currentView.getVid());
                  if(msgMsgBuffer!=null) msgMsgBuffer.hold(cmsg);
                }
              }
              else if(cmsg.getVid() < currentView.getVid()){
                // Message from an older view: only serial number 0 is still processed.
                if(cmsg.getSerialNumber() == 0) {
                  process(cmsg);
                }
              }    
              else
              {
                try {
                  long[] rcvVec = cmsg.getReceiveArray();
                  if (rcvVec != null) {
                    int senderIndex = cmsg.getSenderIndex();
                    messageBuffer.update(rcvVec, senderIndex);
                  }
                  if(cmsg.getReceivedTONumber()!=-1) messageBuffer.update(cmsg);
                  // Delivery happens while the deliver read lock is still held.
                  deliver(cmsg, messageBuffer);
                }
                catch (Exception e) {
                  if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                    GroupCommunication.log("User Message Exception:", e);
                }
              }
            }
            catch (Exception e) {
              if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                GroupCommunication.log("Internal Error: Can't process USER MSG.",e);
            }
            finally {
              if (currentLocked) {
                 GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
              }
              if (deliverLocked) {
                 GroupManager.getDeliverRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
              }
            } // end finally
          } // end else

        break; }

        // TERMINATE REQUEST
        // RECEIVED FROM
        // MY COORDINATOR

        case Packet.TERM: {
          // Set before closing, so the read failure that follows is logged as graceful.
          gracefulClosed_ = true;
          synchronized (coordinator_lock) {  
            try {
              ep.close(true);
            } 
            catch (Exception e) {
              if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                GroupCommunication.log("Can't handle TERM system message.", e);
            }
          }
          break; 
        }

        // KILL REQUEST

        case Packet.KILL: {
          if (GroupCommunication.shouldLog(GroupCommunication.FATAL))
                GroupCommunication.log("Got KILL Message from " + cmsg.source + ", shutting down group communication layer.");
          // The loop keeps reading until the read fails or work is cleared.
          GroupCommunication.term();
          break;
        }

        default: {
          // Unknown types are logged and skipped; the loop goes on.
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Unknown PACKET. Got packet: "+cmsg);
        }
        } // switch
    } // while (work)

  } // run()

  /**
   * <p>Stops this receiver.</p>
   */

  void stopit() {
    work = false;
  }

  /**
   * Never throws: errors are logged. The duplicate check comes first, so a resent packet is
   * neither processed nor saved again.
   */
  static void deliver(Packet packet, MessageBuffer messageBuffer) {

    try {

      //case 1: the packet has been delivered before (duplicate msg due to resent)
      //just ignore it...
      if(messageBuffer!=null && messageBuffer.hasDelivered(packet)){
          return; //at this point this message need not be delivered again
      }
          
      //case 2: the message is total order and from myself...
      else if (packet.isTotal() && packet.isFromMyself() && packet.getSequenceNumber() != -1) {
        // An own total-order packet that already has a sequence number is passed up and recorded
        // as delivered.
        process(packet);
        if(messageBuffer!=null) {
            messageBuffer.delivered(packet);
            messageBuffer.replace(packet);
        }
        return;
      }
      //case 3: the message is total order and not yet sequenced
      else if (packet.isTotal() && packet.getSequenceNumber() == -1) {

         // use local lock
         synchronized (total_lock) {
            // total_lock serializes the send of unsequenced total-order packets across all
            // receivers.
            if(!Transport.isMyself(FailureDetector.getCoordinator())) {
               if(GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                  GroupCommunication.log("come back.");
                  packet.dump();
               }
            }
            // send the totally ordered message; Transport delivers it locally when it is sent
            Transport.multicastTotalOrderedMsg(packet);
         }
      }
      //otherwise: the message can be directly delivered without any delay.
      else {
            process(packet);
            if(messageBuffer!=null) messageBuffer.delivered(packet);
      }

      //keep received message for resending...
      if(packet.isAtomic() || (!Transport.isMyself(FailureDetector.getCoordinator()) && packet.isTotal())) 
            messageBuffer.save(packet);  

    if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)){
        GroupCommunication.log("Delivered packet: "+packet+", to "+messageBuffer);
    }
    } catch (Exception e) {
        if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
            GroupCommunication.log("Deliver Error.", e);
    }
  }
  
  /**
   * <p>Sends a packet to the virtual synchrony layer.</p>
   **/
  static void process(Packet packet) {

     // Nodecast packets pass up only when the sender has the local node's IP; others are dropped.
     if(packet.getNodeCast()) {
         Address from = (Address) packet.getSourceAddress();
         Address local = Transport.getLocalAddress();
         if(!from.ip.equals(local.ip))
             return;
     }
     Enumeration e=Transport.receivingQList.elements();
     while(e.hasMoreElements()){
         ((MessageQueue) (e.nextElement())).enqueue(new GroupMessage(GroupMessage.PACKET, packet));
     }
     if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)){
         GroupCommunication.log("Processed packet: "+packet);
     }
  }
}
