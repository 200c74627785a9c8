/*
 * Runs one request to a single node listener on a daemon thread: either asking it for the current
 * coordinator or delivering an election vote. It then reports back through the shared parent
 * Vector while holding that Vector's monitor and calls notifyAll, so a thread waiting on parent
 * can count finished requests.
 */
package oracle.ias.cache.group;

import java.util.Vector;

class Unicaster extends Thread { 
  static final String THREAD_NAME = "Unicast";
  static final int GET_COORDINATOR = 1;
  static final int SEND_VOTE = 2;


  private Address nlAddr_ = null;
  private Address coordinator_ =null;
  private Vector parent_ = null;
  private ElectionNotification vote_=null;
  private int command_ = 0;

  Unicaster(Address nlAddr, Vector parent) {
    nlAddr_ = nlAddr;
    parent_ = parent;
    command_ = GET_COORDINATOR; // try to get existing coordinator
    setDaemon(true);

    setName(THREAD_NAME+" to "+nlAddr_.toString(true));
  }

  Unicaster(Address nlAddr, Vector parent, ElectionNotification vote) {
    nlAddr_ = nlAddr;
    parent_ = parent;
    command_ = SEND_VOTE; // send an election vote
    vote_ = vote;
    setDaemon(true);
    setName(THREAD_NAME+" to "+nlAddr_.toString(true));
  }

  public void run() {
    try { 
      switch (command_) {

      case GET_COORDINATOR:
        // coordinator_ stays null when the listener cannot be reached, so callers must check
        // getCoordinator for null.
        coordinator_ = Transport.getCoordinatorFromANodeListener(nlAddr_);
        if (GroupCommunication.shouldLog(GroupCommunication.TRACE)) {
          GroupCommunication.log("Found coordinator: "+coordinator_+
                                 " from Node Listener at "+nlAddr_.toString(true));
        }
        break;
      case SEND_VOTE:
        Transport.sendElectionVoteTo(nlAddr_, vote_);
        break;
      default:
        break;
      }
  } catch (GroupException ex) {
    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
      GroupCommunication.log("Node Listener at "+nlAddr_.toString(true)+
                             " is not reachable.");
    }
  } 

    // A coordinator query adds this thread to parent, and the waiter then reads getCoordinator. A
    // vote removes the listener's address, so parent shrinks as votes finish. For example, three
    // pending addresses reach zero after three votes.
    synchronized(parent_) {
      switch (command_) {
      case GET_COORDINATOR:
        parent_.addElement(this);
        break;
      case SEND_VOTE:
        parent_.removeElement(nlAddr_);
        break;
      default:
        break;
      }
      parent_.notifyAll();
    }
  }

  Address getCoordinator() {
    return coordinator_;
  }

  Address getNodeListener() {
    return nlAddr_;
  }


}
