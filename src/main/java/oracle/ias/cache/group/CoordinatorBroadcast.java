package oracle.ias.cache.group;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

/**
* The purpose of this class is to periodically notify all the peers that this
* node announces itself as the nominee of a coordinator election, or,
* a coordinator when this node is the winner of an election process.
*/

class CoordinatorBroadcast extends Thread {
  /**
   * 60 * 60 * 1000 = 3,600,000 ms, so by default the broadcaster stops after one hour.
   */
  static final long DEFAULT_LIFETIME = 60 * 60 * 1000L;
  private boolean terminate_ = false;

  // The address of this member.
  private Address myAddress_ = null; 

  // The multicast address to be used to broadcase the notification.
  private InetAddress multicastAddr_ = null;
 
  // The port number.
  private int port_;

  // how ofter we broadcast our toen.
  private long interval_ = 0;

  private Object waiter_ = new Object();
  private MulticastSocket ms_ = null;
  private byte[] msg_ = null;
  private ElectionNotification elec_ = null;

  // The lifetime of the broadcast. After this time period, it will attemp to
  // shutdown.
  private long endtime_ = 0;

  private boolean useMulticast_ = false;
  private Address[] nlAddrs_ = null;

  /**
   * @param multicastAddr - A multicast address.
   * @param port - The port number to send the multicast.
   * @param myAddress - The address of this member.
   * @param isWinner - tells whether this member is the current winner of the
   *        election.
   */
  CoordinatorBroadcast(String multicastAddr, int port, Address myAddress,
                       long interval, boolean isWinner) throws GroupException {
    useMulticast_ = true;
    myAddress_ = myAddress;
    interval_ = interval;
    port_ = port;

    try{
      multicastAddr_ = InetAddress.getByName(multicastAddr);
      ms_ = new MulticastSocket(port_);
      // The configured TTL; the default 0 keeps election datagrams on the local host.
      ms_.setTimeToLive(Transport.s_config.getMulticastTTL());
      ms_.joinGroup(multicastAddr_);
      // The vote is serialized once here. It is reserialized only when confirmNominee() changes
      // it.
      msg_ = objectToByte(new ElectionNotification(myAddress_, isWinner));
    }
    catch(Exception e){
      throw new GroupException("Unable to broadcast coordinator availability", e);
    }
    endtime_ = System.currentTimeMillis() + DEFAULT_LIFETIME;
    setName("Coordinator Election Broadcaster at ["+multicastAddr_.getHostAddress()+":"+port_+"]");
    setDaemon(true);
  }

  CoordinatorBroadcast(Address nlAddrs[], 
                       Address myAddress, long interval, boolean isWinner) 
                       throws GroupException {
    // Unicast mode: the vote is sent to each listed address rather than to a multicast group.
    useMulticast_ = false;
    myAddress_ = myAddress;
    interval_ = interval;
    nlAddrs_ = nlAddrs;

    try{
      elec_ = new ElectionNotification(myAddress_, isWinner);
    }
    catch(Exception e){
      throw new GroupException("Unable to broadcast coordinator availability", e);
    }
    endtime_ = System.currentTimeMillis() + DEFAULT_LIFETIME;
    setName("Coordinator Election Broadcaster");
    setDaemon(true);
  }

  MulticastSocket getMulticastSocket(){return ms_;}

  /**
   * Signals that the thread should be shutdown as soon as possible.
   */
  void shutdown(){
    // Waking waiter_ makes run() notice terminate_ without waiting out the interval. Closing the
    // socket ends any pending send.
    terminate_ = true;
    synchronized(waiter_){
      waiter_.notifyAll();
    }
    if(ms_ != null){
      try{
        ms_.close();
      }
      catch(Exception e){
        // do nothing.
      }
    }
  }

  /**
   * Changes the lifetime of the thread.
   */
  synchronized void shutdown(long timeout){
    // Only moves the deadline. run() checks it after each send round, so the stop can lag by up to
    // one interval.
    endtime_ = System.currentTimeMillis() + timeout;
  }

  private byte[] objectToByte(Object obj) throws IOException{
    ByteArrayOutputStream barray = new ByteArrayOutputStream(0);
    ObjectOutputStream out = new ObjectOutputStream(barray);
    out.writeObject(obj);
    return barray.toByteArray();
  }

  /**
   * Confirms that this node has won the election.
   */
  synchronized void confirmNominee(){
    try{
      elec_ = new ElectionNotification(myAddress_, true);
      if(useMulticast_) msg_ = objectToByte(elec_);
      synchronized(waiter_){waiter_.notifyAll();}
    }
    catch(IOException e){
    }
  }

  public void run(){

    Vector contactedNL = new Vector();
    if(GroupCommunication.shouldLog(GroupCommunication.TRACE))
    { 
      GroupCommunication.log(getName() + " is started.");
    }

    while(!terminate_){
      synchronized(this){
        if(useMulticast_){
          DatagramPacket pkt = new DatagramPacket(msg_, msg_.length, 
                                    multicastAddr_, port_);
          try{
            ms_.send(pkt);
            if(GroupCommunication.shouldLog(GroupCommunication.DEBUG))
            {
              GroupCommunication.log(
                   "Broadcast election vote:"+elec_
                  +" to multicast address:"+ms_
                  );
            }
          }
          catch(IOException ioe){
            if(GroupCommunication.shouldLog(GroupCommunication.DEBUG))
            {
              GroupCommunication.log(
                   "Failed to broadcast election vote:"+elec_
                  +" to multicast address:"+ms_
                  );
            }
            // A failed multicast send ends the thread. It is not retried.
            break;
          }
        }
        else{
         // using unicast.
          for(int i = 0; i < nlAddrs_.length; i++){
            Address nl = nlAddrs_[i];
            if(nl.equals(Transport.localNLAddress) && Transport.isNLStarted())
            {
              // don't contact nl on the local.
              continue;
            }

            // Each address is handed to a Unicaster at most once for the life of this thread.
            // Later rounds skip it.
            if(!contactedNL.contains(nl)){
              // contact this new node logger.
              Unicaster unicaster = new Unicaster(nl, contactedNL, elec_);
              contactedNL.add(nl);
              unicaster.start();
            }
          }
        }

        if(endtime_ <= System.currentTimeMillis()){
          break;
        }
      }

      // Sleeps outside the this monitor so that confirmNominee() and shutdown(long) are not
      // blocked during the wait.
      synchronized(waiter_){
        try{waiter_.wait(interval_);}
        catch(InterruptedException ie){}
      }
    }
    if(GroupCommunication.shouldLog(GroupCommunication.TRACE))
    {
      GroupCommunication.log(getName() + " is terminated.");
    }
  }
}
