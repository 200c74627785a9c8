/*
 * Watches the election votes of other members while this member stands as nominee, and records
 * whether any of them outranks it. Votes arrive either as serialized datagrams on a multicast
 * socket or, in unicast mode, from Transport's vote buffer. run checks each vote with hasConflict
 * and stops at the first conflict. Rank comes from where a vote's IP address sits in the
 * nlAddresses list, then from the port. Callers read the outcome through canBeCoordinator and
 * isLocalConflict, and stop the loop with shutdown.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
* While a member is trying to be elected as the coordinator, this class is
* to detect if there are other nodes trying to compete.
*/
class CoordinatorResolver extends Thread{
  private MulticastSocket mSocket_ = null;

  private Address myAddress_ = null;

  private int myPort_ = 0;

  private boolean terminate_ = false;
  /**
   * Index of this member's IP in nlAddresses_, computed once in the constructor; a lower index
   * ranks higher.
   */
  private int myAddressPosition_ = 0;
  private Address[] nlAddresses_ = null;
  private boolean conflict_ = false;
  private boolean useMulticast_ = false;
  /**
   * Set only by a winner vote from another nominee on this member's IP address, and never cleared.
   */
  private boolean localConflict_ = false;

  /**
  * @param multicastAddresses - the list of addresses used to rank the votes.
  * @param address - the address of this member.
  * @param mSocket - the multicast socket used to monitor coordinator election
  *         votes.
  */         
  CoordinatorResolver(Address[] multicastAddresses, Address address, 
                      MulticastSocket mSocket) {
    this(multicastAddresses, address);
    useMulticast_ = true;
    mSocket_ = mSocket;
  }

  /**
  * @param nlAddresses - the list of nl addresses.
  * @param address - the address of this member.
  */         
  CoordinatorResolver(Address[] nlAddresses, Address address) {
    myAddress_ = address;
    myPort_ = address.getPort();

    nlAddresses_ = nlAddresses;
    myAddressPosition_ = getAddressPosition(address);

    setDaemon(true);
    setName("Coordinator Resolver");
    // Enabled in both modes; in unicast mode getAnElectionVote reads the votes Transport collects.
    Transport.toEnableCollectingVotes(true);
  }

  /**
   * A winner vote from any other nominee is a conflict at once. Otherwise the nominee ranks above
   * this member when its IP sits earlier in nlAddresses_, or at the same index with a lower port.
   * With this member at index 1 and port 7001, a vote at index 0 conflicts, and so does one at
   * index 1 with port 7000. A non-winner vote with this member's own IP and port is no conflict,
   * and any exception leaves the result false.
   */
  boolean hasConflict(Address mine, ElectionNotification vote){
    boolean hasConflict = false;

    try{
      Address nominee = vote.getNominee();

      if(vote.istheWinner() && !mine.equals(nominee)){
        // some one else has won the election.
        if(mine.getIPString().equals(nominee.getIPString())){
          localConflict_ = true;
        }
        
        hasConflict = true;
      }
      else{
        nominee.ip.getHostAddress();
        int nport = nominee.getPort();
        int nominatorPosition = getAddressPosition(nominee);
        if(nominatorPosition < myAddressPosition_)
        {
          hasConflict = true;
        }
        else if(nominatorPosition == myAddressPosition_){
          // two nodes with the same IP address. comapre !!!
          if(nport < myPort_){
            hasConflict = true;
          }
        }
      }
    }
    catch(Exception e){}

    return hasConflict;
  }

  boolean isLocalConflict(){return localConflict_;}

  /**
   * Matches by IP string only, so members on one host share a position. An IP not in the list gets
   * nlAddresses_.length, which ranks below every listed one, so -1 is never returned.
   */
  private int getAddressPosition(Address myAddress){
    int pos = -1;
    for(pos = 0; pos < nlAddresses_.length; pos++){
      if(nlAddresses_[pos].getIPString().equals(myAddress.getIPString())){
        break;
      }
    }
    return pos;
  }

  /**
   * resolveClass vets each class named in the stream before its object is read, so a datagram
   * naming a class outside isVoteClass fails with InvalidClassException. Proxy classes are refused
   * outright.
   */
  private Object byteToObject(byte[] barray) 
      throws IOException, ClassNotFoundException {
    ByteArrayInputStream byteIn = new ByteArrayInputStream(barray);
    ObjectInputStream in = new ObjectInputStream(byteIn) {
      protected Class resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
        if (!isVoteClass(desc.getName())) {
          throw new InvalidClassException(desc.getName(),
              "unexpected class in election vote");
        }
        return super.resolveClass(desc);
      }

      protected Class resolveProxyClass(String[] interfaces)
          throws IOException, ClassNotFoundException {
        throw new InvalidClassException("unexpected proxy class in election vote");
      }
    };
    return in.readObject();
  }

  private static boolean isVoteClass(String name) {
    // A primitive array descriptor is '[' plus one letter, such as "[B"; object arrays and nested
    // arrays have longer names and are refused.
    if (name.startsWith("[")) {
      // arrays of primitive types only
      return name.length() == 2;
    }
    if (name.startsWith("oracle.ias.cache.group.")) {
      return true;
    }
    return name.equals("java.lang.String")
        || name.equals("java.lang.Number")
        || name.equals("java.lang.Integer")
        || name.equals("java.lang.Long")
        || name.equals("java.lang.Boolean")
        || name.equals("java.net.InetAddress")
        || name.equals("java.net.Inet4Address")
        || name.equals("java.net.Inet6Address");
  }

  /**
   * terminate_ is checked only after the current receive returns, so a vote already pending is
   * dropped and not acted on. In multicast mode, shutdown also turns off vote collection and
   * clears the vote buffer in Transport.
   */
  void shutdown(){
    terminate_ = true;
    if(useMulticast_){
      Transport.toEnableCollectingVotes(false);
      Transport.clearElectionVoteBuffer();
    }
  }

  /**
  * @return true if this node should be the coordinator.
  */
  boolean canBeCoordinator(){
    // False once run has seen a higher-ranked vote, and true before any vote arrives.
    return !conflict_;
  }

  private ElectionNotification getAnElectionVote(){
    ElectionNotification vote = null;

    if(useMulticast_){
      try{
        // A datagram longer than 1024 bytes is cut to fit the buffer. Its failed deserialization
        // is then caught and leaves the vote null, as does any other receive or decoding error.
        byte[] buffer = new byte[1024];
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
        mSocket_.receive(dp);
        if(dp != null && !terminate_){
          byte[] rcvByte = dp.getData();
          if(rcvByte != null){
            vote = (ElectionNotification)byteToObject(rcvByte);
          }
        }
      }
      catch(Exception e){
      }
    }
    else{
      // using unicast.
      vote = Transport.getACoordinatorVote();
    }

    if(!terminate_ && vote != null){
      if(GroupCommunication.shouldLog(GroupCommunication.DEBUG))
      {
         GroupCommunication.log(
                  "Retrieved an election vote:"+vote
              );
      }
    }
    return vote;
  }
        
  public void run(){

    if(GroupCommunication.shouldLog(GroupCommunication.TRACE))
    {
       GroupCommunication.log(getName() + " is started.");
    }


    while(!terminate_){
      ElectionNotification vote = getAnElectionVote();

      if(vote != null){
        // A null vote leaves conflict_ as it was; since the loop ends at the first true, conflict_
        // never returns to false.
        conflict_ = hasConflict(myAddress_, vote);
      }

      if(conflict_){
        if(GroupCommunication.shouldLog(GroupCommunication.TRACE))
        {
          GroupCommunication.log(
                  "Coordinator conflict is detected during election. Encountered a higher priority vote:"+vote);
        }
        break;
      }
    }
    if(GroupCommunication.shouldLog(GroupCommunication.TRACE))
    {
       GroupCommunication.log(getName() + " is terminated.");
    }
  }
}
