package oracle.ias.cache.group;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

public class Transport{
  public static int DEFAULT_JOINGROUP_ATTEMPTS = 5; // total attemps to find a group 
  public static int CLEAN_INTERVAL    = 1048576;  //1M bytes. used to periodically clean-up the buffers of the output stream. 
  public static int DEFAULT_SOCK_CONNECT_TIMEOUT  = 90000 ;

  public static int BACKLOG = 40;  // connection BACKLOG. 
  public static long NODE_LISTENER_STARTUP_TIMEOUT = 120000l; // two minutes. 
  public static final String CONNECT_TIMEOUT_PROPERTY = "oracle.ias.cache.group.connect-timeout";
  static int s_timeout; //timeout used in connection operation in msec.
  public static final String OPMNID = "oracle.ons.indexid";
  public static final String OPNNORACLE_HOME = "oracle.ons.oraclehome";
   static Vector                   addrList   = new Vector();//includes current view only 
  static Hashtable                endPointList   = new Hashtable();//<Address, ep>
  static ServerSocketEndPoint     ssep = null; //starts when group comm. started
  static ServerSocketEndPoint     nlistener = null; //Node listener.  
  static Hashtable                receivingQList = new Hashtable();
  static InetAddress              localHost = null;
  static final String TGNAME = new String("ReceiverThreadGroup");
  static ThreadGroup              tg = new ThreadGroup(TGNAME);
  static boolean                  initializing = true; // group comm. layer started? 
  static boolean                  terminated = false; // layer terminated? 
  static AsyncQueue               asQ  = null; // gives messages to the sender 
  static Sender                   sender = null;
  static GroupConfig              s_config;
  static CoordinatorBroadcast     broadcaster = null;
  static CoordinatorResolver      resolver = null;
  static Vector electionVotes = null; // store votes for new coordinator.
  static boolean enableColletingVotes = false; // be able to receive election votes
  static Address                localNLAddress = null;
  static Object                 nodeListernerLock = new Object(); // synchronize nlistener access. 

  /**
   *Dump the internal states of the Transport layer.
   */
  static void dump(){
    GroupCommunication.log("--- Start dumping Transport Layer---");
    StringBuffer sb = new StringBuffer();
    // dump coordinator
    sb.append("Current Coordinator at: ");
    sb.append(FailureDetector.getCoordinator());
    GroupCommunication.log(sb.toString());

    // dump async thread
    if (asQ != null)  asQ.dump();
    // dump node listener
    if (nlistener != null)  nlistener.dump();   
    //group socket 
    if (ssep != null) ssep.dump();   

    //each connection and receiver thread on the other side.  
    if (endPointList != null){
      sb = new StringBuffer();
      sb.append("--- Start dumping EndPoint ---");
      Enumeration e = endPointList.elements();
      EndPoint ep;
      int idx = 1;
      while (e.hasMoreElements()){
	ep = (EndPoint) e.nextElement();
	sb.append("\n#");
	sb.append(idx++);
	sb.append(".\t");
	sb.append(ep);
      }
      sb.append("\n--- End dumping EndPoint ---");
      GroupCommunication.log(sb.toString());
    }    
    GroupCommunication.log("--- End dumping Transport Layer---");
  }

  /**
   * Initializes the group communication transport layer. 
   *
   * @param disc information to locate a group. 
   * @param bootstrap if set, this module should start a new group 
   * based on the <code>disc</code>. 
   */
  public static void init (Vector disc, boolean bootstrap, Serializable udata, String hostName) 
    throws GroupException, InterruptedException 
  {
    initializing = true;
    terminated = false; 
    electionVotes = new Vector(); // Vector of ElectionNotification
    s_config = GroupCommunication.getGroupConfig();
    //connect timeout setup
    String ctOut = System.getProperty(CONNECT_TIMEOUT_PROPERTY);
    if (ctOut == null) {
      s_timeout = DEFAULT_SOCK_CONNECT_TIMEOUT;
    } else {
      try {
        // A value that is not a number falls back to the default timeout of 90000 ms.
        s_timeout = Integer.parseInt(ctOut);
      } catch (Exception e) {
        if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
          GroupCommunication.log("invalid connect timeout value", e); 
        }
        s_timeout = DEFAULT_SOCK_CONNECT_TIMEOUT;
      }
    }
    try{
      //Determine the local host.
      if (hostName != null) {
        localHost = InetAddress.getByName(hostName);
      } else {
        localHost = InetAddress.getLocalHost();
      }                       
    }catch(Exception e){
      throw new GroupException(GroupCommunication.EXP_GRP_NOLOCALHOST + e.toString());
    }

    // The asynchronous thread
    if (sender == null) {
      asQ = new AsyncQueue();
      sender = new Sender(asQ);
      sender.start();
    }

    // Set up endpoint for receiving msg.
    ssinit(s_config.getLowerPortBoundry(), s_config.getUpperPortBoundry(), udata, localHost, disc);
    ssep.handler = new ServerSocketReceiver(ssep);
    ssep.handler.start();

    //Determine the address of Node listener on this VM.
    localNLAddress = getLocalNodeListenerAddress(disc);

    //By here, 1) Group socket is set up. 
    //2) the address of local Node listener is determined
    if (bootstrap) {
      // bootstrap in first vm
      bootstrapGroup();
    } else {
      //join an existing group
      joinGroup(s_config.isMulticast(), disc, s_config.getMulticastInterval(),
        s_config.getResolutionTimeout());
    }
    
    // Initialization is done. 
    initializing = false; //this flag is only turned off here
  }

  /**
   * VM to start group. 
   */
  static void bootstrapGroup() throws GroupException{
    //create Node listener. unless node listener is started, the remote 
    //nodes are unable to join.
    if (!nlinit()) {
      throw new GroupException(GroupCommunication.EXP_GRP_SOCKETINITFAIL);
    }
    // The group bootstrap
    FailureDetector.setCoordinator(ssep.addr); // it's me!
    // Position 0 and uid 0 mark the bootstrapping member; its start time serves as the group time
    // stamp.
    ssep.addr.setPosition(0);
    ssep.addr.setUid(0); // initial member's uid is 0  
    //Let's pick the time stamp of local VM as group id. Good enough!
    ssep.addr.setTimeStamp(System.currentTimeMillis());
    GroupManager.initView(null);
  }

  /*
   * The join algorithm. Must be able to handle the following 
   * scenarios: 
   * 1. A node with dynamic group and static group config list starts.
   *    it should try to discover other cache members, 
   *    join existing group or become a coordinator.
   * 2. node down, one or several nodes restart in different order.
   * 3. Host or network is off, but the node listener is still up. 
   * 4. Node has no network access, dynamic group is configured. 
   */
  static void joinGroup(boolean useMulticast, Vector disc, int multicastInt,
    long resolutionTimeout)
    throws GroupException
  {
    boolean nlStarted = false;
    boolean finished = false;
    int nAttempts = 0; // attempts to join group. counter...
    Vector tmp = null;
    Address[] result = null;

    result = getASortedAddressList(disc);

    //Node listener may not be started.
    while ((!finished) && nAttempts < DEFAULT_JOINGROUP_ATTEMPTS){
      if (!isNLStarted()) {
        nlStarted = startNodeListener();
        if (nlStarted) { // the node listener is just started 
          // When the local node listener is running, its own address is removed from the discovery
          // list; otherwise only the local listener is asked, since another listener in this VM
          // may already know the coordinator.
          tmp = (Vector) disc.clone(); // avoid to connect to itself. 
          tmp.removeElement(localNLAddress);
        } else { //node listener is not started.  Try to get a coordinator.
          tmp = new Vector();
          tmp.addElement(localNLAddress);
        }// end else
      }// end if 

      //get the coordinator and connect to it. 
      if (discoverCoordinator(tmp)) {
        finished = true;
      } else if (!isNLStarted()){ //no luck: the local node listener is not running
        try{
          //Let's give other node a possible chance.  
          Thread.sleep(resolutionTimeout);
        }catch(InterruptedException eintr){ 
        }// end catch
      } else { //nobody knows the coordinator yet...
        //try to take over the leadership. 
        if (beACoordinator(useMulticast, result, multicastInt, resolutionTimeout)){
          try{
            // set up the coordinator and bootstrap the group ...
            ssep.addr.setPosition(0);
            ssep.addr.setUid(0); // initial member's uid is 0 
            ssep.addr.setTimeStamp(System.currentTimeMillis());                        
            GroupManager.initView(null);
            FailureDetector.setCoordinator(ssep.addr);
            FailureDetector.setNodeListenerHostname(ssep.addr.getHostName());
            resolver.shutdown();
            // The broadcaster keeps announcing for twice the resolution timeout so other nodes can
            // learn about the new coordinator.
            broadcaster.shutdown(2 * resolutionTimeout );
            finished = true;
          }catch(Exception e){
            //bad luck... retry again
            if (GroupCommunication.shouldLog(GroupCommunication.TRACE)) {
              GroupCommunication.log("Unable to initialize coordinator.", e); 
            }
            resolver.shutdown();
            broadcaster.shutdown();
          }// end catch            
        }else{//can't be a coordinator.
          resolver.shutdown();
          broadcaster.shutdown();
          // A local conflict means another coordinator may exist; stopping the listener lets that
          // node be found on the next attempt.
          if (resolver.isLocalConflict()) {
            // got conflict. god knows who is the coordinator
            stopNodeListener(); // stop the node listener and try again later.  
          }
          try{
            //take a rest
            Thread.sleep(resolutionTimeout);
          }catch(InterruptedException eintr){ 
          }// end catch
        }// end else
      }//end else
      nAttempts++;
    }// end ww

    // Neither found nor became the coordinator within DEFAULT_JOINGROUP_ATTEMPTS attempts.
    if (!finished){
      throw new GroupException("Unable to find nor become the coordinator" +
      " after " + nAttempts +" attempts." );
    }
  }

  /*
   *Try to discover the coordinator from a given list of hosts. 
   *RETURN: if A coordinator is found, this coordinator is connected. 
   */
  static boolean discoverCoordinator(Vector disc){
    Unicaster u;
    int size = disc.size();
    boolean cFound = false;
    Vector uList = new Vector(); // Unicaster
    int n = 0; 
    for (int i=0; i<size; i++){
      // get coordinators in parallel 
      u = new Unicaster((Address) disc.elementAt(i), uList);
      u.start();
    }// end for 
    // Each Unicaster adds itself to uList when it has a result; n counts the replies handled, and
    // the loop ends when every host has answered or a connection succeeds. A host that never
    // answers keeps this loop running.
    while(n < size){
      while(uList.size()>0){
        u = (Unicaster) uList.firstElement();
        if (u.getCoordinator() == null){
          n++; 
          uList.removeElement(u);
          continue;
        }else{
          // Connect to the coordinator
          cFound = connect(u.getNodeListener(), u.getCoordinator());
          if (cFound){ // got it! 
            return true;
          }else{ // Try getting a coordinator from the other host
            n++;
            uList.removeElement(u);
          }
        }// end else 
      }// end while
      synchronized(uList){
        try{
          //wait for more results...
          uList.wait(50);// 50msec as sleeping cycle
        }catch(InterruptedException eintr){
        }// end catch
      }// end wq
    }// end while
    return cFound;
  }

  static Vector removeANodeFromList(String ipAddr, Vector disc){
    Vector res = new Vector();
    Address a; // 
    for (int i=0, sz = disc.size(); i<sz; i++){
      a = (Address)disc.elementAt(i);
      if (!a.getIPString().equals(ipAddr)){
        res.addElement(a);
      }// end if
    } // end for 
    return res;
  } 
  
  /**
   * Try to become a coordinator. 
   */
  static boolean beACoordinator(boolean useMulticast, Address[] addr, int multicastInt,
    long resolutionTimeout) 
    throws GroupException 
  {
    boolean nominated = false;
    /* Set up broadcasting thread, which basically notify existing node listeners about 
     *the presence of the new coordinator.*/
    if (useMulticast) {
      broadcaster = new CoordinatorBroadcast(s_config.getMulticastAddress(),
        s_config.getMulticastPort(),ssep.addr, s_config.getMulticastInterval(), false);
      resolver = new CoordinatorResolver(addr, ssep.addr, broadcaster.getMulticastSocket());
    } else { //DC version
      broadcaster = new CoordinatorBroadcast(addr, ssep.addr, s_config.getMulticastInterval(), false);
      resolver = new CoordinatorResolver(addr, ssep.addr);
    }

    //start the broadcasting thread
    broadcaster.start(); 
    //start the resolver thread
    resolver.start();
    //Give the resolver some time to wrap up. 
    long begin;
    long ended;
    begin = System.currentTimeMillis();
    try{
      resolver.join(resolutionTimeout);//atmost, wait this long. 
    }catch(InterruptedException eintr){
    } 
    //rsolutionTimeout is the min time this thread should wait 
    ended = System.currentTimeMillis();
    // Nomination needs both a positive resolver result and a full resolutionTimeout of waiting, so
    // an early resolver exit or an interrupted join cannot make this node coordinator.
    if (resolver.canBeCoordinator()
      && (ended - begin) >= resolutionTimeout){
      broadcaster.confirmNominee(); 
      nominated = true; 
    }// end if
    return nominated; 
  }

  /*
   * Advertise the chosen coordinator to committee members. 
   */
  static void broadcastConfirmation(Address coord) 
    throws GroupException
  {
    Address[] committee = null ; 
    Vector disc; 
     /* Set up broadcaster thread to notify existing node listeners about 
      *the presence of the new coordinator.*/
    CoordinatorBroadcast cb;
    if (s_config.useMulticast) {
      cb = new CoordinatorBroadcast(s_config.getMulticastAddress(),
        s_config.getMulticastPort(),coord, s_config.getMulticastInterval(), true);
    } else { //DC version
      disc = s_config.getListenerList();
      if (disc != null && disc.size() > 0){
        committee = new Address[disc.size()];
        disc.toArray(committee);
      }// end
      cb = new CoordinatorBroadcast(committee, coord, s_config.getMulticastInterval(), true);
    }
    cb.start();
    cb.shutdown(2L*s_config.getResolutionTimeout());
  }

  static Address getLocalNodeListenerAddress() throws GroupException {
    return getLocalNodeListenerAddress(s_config.getListenerList());
  }

  static Address getLocalNodeListenerAddress(Vector disc) throws GroupException {
    int size = disc.size();
    Address candidate = null;
    for (int i=0; i<size; i++){
      Address a;
      a = (Address) disc.elementAt(i);
      // The first address marked original wins right away; otherwise the first address whose IP
      // matches the local address is used.
      if (a.isOriginal()) {
        // just return the first original address. 
        candidate = a;
        break;
      } else if (candidate == null && a.getIPString().equals(getLocalAddress().getIPString())){
        //Let's keep this one for a while
        candidate = a;
      }// end if 
    }// end for

    if (candidate == null){
      throw new GroupException("Unable to find a local address from the" +
      " discoverer list");
    }// end if 
    return candidate;
  }


  /**
   * Server Socket initialization. 
   */
  static void ssinit(int lport, int hport, Serializable udata, InetAddress host, Vector disc) throws
    GroupException
  {
    try{
      ServerSocket s = createServerSocket(lport, hport, host
        , s_config.getSSLEnabled(), getAllPortsFrom(disc, host));
      Address a = null;
      if (host != null) {
        a = new Address(host, s.getLocalPort(), udata);
      } else {
        a = new Address(InetAddress.getLocalHost(), s.getLocalPort(), udata);
      }
      a.setCacheName(s_config.getCacheName());

      // userDefinedId is built from the oracle home and the opmn index id
      String opmnid = System.getProperty(OPMNID);
      String oracleHome = System.getProperty(OPNNORACLE_HOME);
      StringBuffer buffer = new StringBuffer();
      if( oracleHome != null) {
        buffer.append(oracleHome);
      }
      if(opmnid != null) {
        buffer.append(' ');
        buffer.append(opmnid);
      }

      // toString never returns null, so a user defined id is always set, possibly empty.
      if(buffer.toString() != null) {
        a.setUserDefinedId(buffer.toString());
      }

      ssep = new ServerSocketEndPoint(a, s);
      addrList.addElement(a);
    }catch(BindException ne){
      throw new GroupException(GroupCommunication.EXP_GRP_PORTINUSE);
    }catch(Exception ne){
		if (GroupCommunication.shouldLog(GroupCommunication.FATAL)) {
      GroupCommunication.log("Transport initialization failed.", ne); 
		}
      throw new GroupException(GroupCommunication.EXP_GRP_SOCKETINITFAIL, ne);
    }
  }
  
  /**
   * Start node listener.  
   * Return: true if success, false otherwise.  
   * Side effect: nlistener is initialized. 
   */
  static boolean nlinit(){
    boolean rv = false;
    ServerSocket s = null; 
    try{
      s = createServerSocket(localNLAddress.port, localNLAddress.getIPString()); 
      nlistener = new ServerSocketEndPoint(localNLAddress, s);
      // Node listener thread
      nlistener.handler = new NodeListener(nlistener);
      nlistener.handler.start();
      waitUtilNodeListenIsUp(localNLAddress, NODE_LISTENER_STARTUP_TIMEOUT);
      FailureDetector.setNodeListenerHostname(localNLAddress.getHostName());
      rv = true; 
    }catch(Exception e){
      if (s != null){
        try{
          s.close();
        }catch(Exception ece){
          //catch everything here
        }// end catch
      }// end if
      //reset to null no matter what.  
      nlistener = null; 
      if (GroupCommunication.shouldLog(GroupCommunication.TRACE)) {
        GroupCommunication.log("Unable to start Node Listener at port:" +
        localNLAddress.getPort()+ ". " + e.getMessage()); 
      }
    }// end catch
    return rv;
  }

  /*
   * Timeout while waiting for NL to start up in a little while. 
   */
  static void waitUtilNodeListenIsUp(Address addr, long timeout) 
    throws GroupException
  {
    boolean b = false; 
    long begin = System.currentTimeMillis();
    while (b == false){
      try {
        getCoordinatorFromANodeListener(addr);
	      b = true; 
      }catch(Exception e){
        //catch everything here. try again. 
        try {
          Thread.sleep(200); 
        }catch(InterruptedException eintr){
        }// end catch 
      };// end catch 
    	// The timeout is checked after each probe, and each failed probe is followed by a 200 ms
    	// pause; a probe may also block for up to s_timeout.
    	if (System.currentTimeMillis() - begin > timeout){
    	    throw new GroupException("Timeout while waiting for Node Listener" +
    	      " to be available.");
    	}
    } /* end while */;
  }
  
  /**
   * return an empty slot.
   */
  static int findEmptySlot(Vector vl) throws GroupException{
    if (vl == null) {
      throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
	GroupCommunication.EXP_GRP_INVALIDPAR);
    }
    BitSet eSlot = new BitSet();
    int i; 
    for (i=0; i<vl.size(); i++) {
      // Every occupied position is marked, and the lowest unmarked index below the list size is
      // returned; for positions 0, 1 and 3 this gives 2. With no gap the list size is returned.
      eSlot.set(((Address)vl.elementAt(i)).getPosition());
    }
    for (i=0; i<vl.size(); i++) {
      if (!eSlot.get(i)) {
        return i; 
      }
    }
    return vl.size();
  }

  static boolean isNLStarted(){
    synchronized(nodeListernerLock){
      if (nlistener != null) return true; 
      return false; 
    } //end w
  }

  static void stopNodeListener(){
    synchronized(nodeListernerLock){
      if (nlistener != null) {
        try{
          nlistener.close();
        }catch(Exception e){
          if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
            GroupCommunication.log("Node Listener termination error. " + e);
          }
        }// end catch
        nlistener = null;
      }// end if
      clearElectionVoteBuffer();
    }// end w
  }
    
  /**
   * Return a connected socket, using the default connect timeout.
   */
  static Socket createSocket(InetAddress a, int port) throws IOException{
    return createSocket(a, port, s_timeout); 
  }

  /**
   * Create a socket. The socket can only be used to connect
   * to the address the call specified at this VM. 
   * @param a - the host address, this socket connect to. 
   * @param port - the port in host address, this socket 
   *               connects to. 
   */
  static Socket createSocket(InetAddress a, int port, int timeout) throws IOException{
    GroupSocketOpener go;
    if (s_config.getSSLEnabled()) {
      go = new GroupSocketOpener(a, port, timeout, true);//SSL
    } else {
      go = new GroupSocketOpener(a, port, timeout, false);//non SSL
    }
    return go.createSocket();
  }

  /**
   * Creates a server socket and bind to a given port. 
   * It uses either SSL or default protocol based on the 
   * group configuration. 
   * @param port - the port to bind to.
   * @param hostAddr - the local bind address, or null for the local host.
   * @return ServerSocket 
   */
  static ServerSocket createServerSocket(int port, String hostAddr) throws IOException{
    ServerSocket s = null; 
    InetAddress ia;

    if (hostAddr != null) {
      ia = InetAddress.getByName(hostAddr);
    } else {
      ia = InetAddress.getLocalHost();
    }

    if (s_config.getSSLEnabled()) {
      s = SSLManager.getInstance().createSSLServerSocket(port, BACKLOG, ia);
    } else {
      s = new ServerSocket(port, BACKLOG, ia);
    }
    return s;
  }

  /**
   * Create a Server Socket to be used in the vm from a port range.   
   * A port is picked at random from the range, skipping the ports
   * in portsToExclude.
   *   
   * @param lowerPort        - lower boundry of allowed port range 
   * @param upperPort        - upper boundry of allowed port range
   * @param bindAddr         - ip address, on which this socket will be bind to.
   * @param enableSSL        - create an SSL server socket if set.
   * @param portsToExclude   - already assigned port numbers, to be excluded.
   *
   * @return ServerSocket, which is binded to a port within 
   *         [lowerPort, upperPort], but not in portsToExclude. 
   * @throws GroupException if the range is invalid or no port in it can be bound 
   */
  static ServerSocket createServerSocket(
    int lowerPort, 
    int upperPort, 
    InetAddress bindAddr,
    boolean enableSSL, 
    int[] portsToExclude
  )
    throws IOException, GroupException
  {
    ServerSocket ss=null;
    int i; 
    int nBits; // hold the number of block in the search range.
    int portB;
    Random rg = new Random(System.currentTimeMillis());

    // nBits is the size of the inclusive range, for example ports 7000 to 7009 give 10 candidates;
    // an upper bound below the lower bound gives zero or less and is rejected.
    if ((nBits = upperPort - lowerPort + 1) <= 0) {
      throw new GroupException("Invalid port range: " + lowerPort+
      		"-"+upperPort);
    }

    BitSet bs = new BitSet(nBits); 

    for (i=0; i<nBits ; i++) bs.set(i);// mark all bits as candidates. 
     
    //Mark the "black slots". 
    if (portsToExclude != null) {
      int val;
      for (i=0; i<portsToExclude.length; i++) {
        val = portsToExclude[i];
        // Only excluded ports inside the range map to a bit; a port outside the range has no slot
        // and is ignored.
        if ((lowerPort <= val) && (val <= upperPort)) {
          bs.clear(val - lowerPort);//avoid to use this value. 
        }// end if 
      } // end for
    } // end if

    InetAddress ia = bindAddr;

    //start to look for an available port. 
    if (ia == null) {
      ia = InetAddress.getLocalHost();
    }

    int offset = rg.nextInt(nBits); // there are nBits candidates. 

    while(!isBitSetEmpty(bs) ){// try bind. 
      // Random probing until a candidate bit is found; this always ends because the outer test
      // guarantees at least one bit is still set.
      while(!bs.get(offset)){
        // find a valid place
        offset = rg.nextInt(nBits);
      }// end while
     
      portB = offset + lowerPort;

      try{
        if (enableSSL) {
	    ss = SSLManager.getInstance().createSSLServerSocket(portB, BACKLOG, ia);
        } else {
          ss = new ServerSocket(portB, BACKLOG, ia);
	}
        //a port 0 request gets a random port assigned by the system, 
        //which must not be one of the excluded ports. 
	if (portB == 0 && arrayContains(portsToExclude, ss.getLocalPort())) {
          ss.close();
          ss = null;
          continue;
  	}
        //server socket was created successfully.
        break;
      }catch(IOException e){
        // Clearing the bit after a failed bind shrinks the candidate set, so the outer loop ends
        // once every port in the range has failed or been excluded.
        bs.clear(offset);// mark used.
      }// end catch
    } // end while		

    if (ss == null){
      throw new GroupException("Unable to create server socket" +
      " within port range:" +  lowerPort+ "-"+upperPort);
    }

    return ss; 
  }

  /**
   * Check the boolean list carried by BitSet to determine 
   * if all bits are cleared.
   * RETURN: true if all bits are cleared, false otherwise. 
   */
  private static boolean isBitSetEmpty(BitSet bs){
    boolean res = true; 
    // BitSet.length is one past the highest set bit, so an empty set makes the loop run zero
    // times.
    for (int i=0; i<bs.length(); i++){
      if (bs.get(i)){
        res = false;
        break;
      }
    }
    return res; 
  }

  /**
   * Check if the list contain a specific port value.
   * RETURN: true, if the list contains the value. false, otherwise. 
   *   */
  private static boolean arrayContains(int[] ia, int value){
    boolean res = false; 
    if (ia == null) {
      return res;
    }

    for (int i=0; i<ia.length; i++){
      if (ia[i] == value) {
        res = true;
        break;
      }
    }

    return res;
  }

  /**
   * Return a list of ports the specified host address has.
   * if there is no such list, return null. 
   */
  private static int[] getAllPortsFrom(Vector disc, InetAddress a){
    int[] iRes = null;

    //collect all number 
    if (disc != null) {
      Vector tmp = new Vector();
      Object o;
      Address addr;
      for (int i=0;i<disc.size(); i++) {
        o = disc.elementAt(i);
        if (o != null && o instanceof Address) {
          addr = (Address) o;
          // An address with no IP string is treated as a local port to exclude.
          if (addr.getIPString() == null 
          || addr.getIPString().equals(a.getHostAddress())) {
            tmp.addElement(new Integer(addr.getPort()));
          } 
        }
      } // end for

      int nTmp;
      if ((nTmp = tmp.size()) > 0) {
        iRes = new int[nTmp];
        for (int i=0; i<nTmp; i++) {
          iRes[i] = ((Integer) tmp.elementAt(i)).intValue();
        }
      }
    }

    return iRes;
  }

  /**
   * Connect to coordinator. 
   * return true if the connect is successful, false otherwise. 
   */
  static boolean connect(Address lna, Address cAddr) {
    Packet pk = null; 
    Socket cSock = null; 

    boolean finished = false;
    try{
      // the coordinator is recorded before creating the connection
      FailureDetector.setCoordinator(cAddr);
      FailureDetector.setNodeListenerHostname(lna.getHostName());
      
      cSock = createSocket(cAddr.ip, cAddr.port);
      EndPoint ep = new EndPoint(cAddr, cSock);
      endPointList.put(cAddr, ep);
      pk = new Packet(Packet.REGISTER, 0, ssep.addr, null, null); // join request
      if (GroupCommunication.shouldLog(GroupCommunication.INFO)) {
        GroupCommunication.log("Register myself to the coordinator at "+ cAddr);
      }
      ep.write(pk);
      // get the join reply from the coordinator
      pk = ep.read();

      if(pk == null) 
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
        GroupCommunication.EXP_GRP_REPLYISNULL);
      // The new view is available in the reply field.
      addrList.clear();
      addrList.addAll(((View)pk.message).getMembers());
      // update ssep.addr
      Address tmpA = (Address) addrList.lastElement();
      // The joining node is expected to be the last member of the view in the join reply; its
      // position, uid and time stamp are copied from there.
      if (!tmpA.equals(ssep.addr)){ 
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
        GroupCommunication.EXP_GRP_INVALIDPAR);
      }else{
        ssep.addr.setPosition(tmpA.getPosition());
        ssep.addr.setUid(tmpA.getUid());
        ssep.addr.setTimeStamp(tmpA.getTimeStamp());
        // The global uid counter is raised to at least the assigned uid so that uids handed out
        // later do not repeat it.
        if (tmpA.getUid() > Address.getGUid()) {
          Address.setGUid(tmpA.getUid());
        }
      }// end else 
      if (addrList == null) {
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
        GroupCommunication.EXP_GRP_INVALIDPAR);
      }// end if
      
      // setup receiving thread for each cache
      pk = new Packet(Packet.REGISTER, 0, ssep.addr, GroupManager.SYSTEM_GROUP, null);

      Enumeration e = addrList.elements();
      Address member = null;
      while(e.hasMoreElements()) {
        member = (Address)e.nextElement();
        // The coordinator is left out of this loop because its connection was opened above and
        // gets its receiver thread after the view exchange.
        if (!isMyself(member) && !member.equals(FailureDetector.getCoordinator())) {
          Socket s1 = null;
          try {
            s1=createSocket(member.ip, member.port);
            int cacheST = s1.getSoTimeout();
            // The read timeout is set only for this handshake and restored before the Receiver
            // thread takes over the socket.
            s1.setSoTimeout(s_timeout); // protect in case the cache dies right now
            EndPoint ep1 = new EndPoint(member, s1);
            ep1.write(pk);
            ep1.read();
            s1.setSoTimeout(cacheST);
            ep1.handler = new Receiver(ep1);
            ep1.handler.start();
            
            endPointList.put(member, ep1);
          } catch (Exception ex) {// can't connect to this cache
            if (GroupCommunication.shouldLog(GroupCommunication.INFO)) {
              GroupCommunication.log("Can't establish connection to a cache member at "+ member + ". " + ex.getMessage());
            }
            try {
              if (s1 != null) s1.close();
            } catch (IOException ecl) {
            }
          }
        }
      }
      
      // ask the coordinator for the current view
      pk = new Packet(Packet.READY, 0, ssep.addr, lna, null);
      ep = (EndPoint)endPointList.get(FailureDetector.getCoordinator());
      int savedST = ep.s.getSoTimeout();  
      ep.s.setSoTimeout(s_timeout);// protect the case of coordinator dies right now
      ep.write(pk);
      pk = ep.read();
      if(pk == null) 
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_REPLYISNULL);
      
      // The new view is available in the reply field.
      Serializable result = pk.message;
	// Packets that are not a View are read and dropped until a view arrives.
	while (!(result instanceof View)) {
	    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
		GroupCommunication.log("Expected a view object from " 
		  + FailureDetector.getCoordinator().toString(true) 
		  + ". Got: " + result.getClass().getName()
		  + ". Ignores packet: " + pk);
	    }
	    //continue to read packet from that cache. 
	    pk = ep.read();
	    result = pk.message;
	}
	
	ep.s.setSoTimeout(savedST);
	addrList.clear();
	addrList.addAll(((View)result).getMembers());
	GroupManager.initView((View)result);
	
	ep.handler = new Receiver(ep);
	ep.handler.start();
	
	GroupManager.flush(pk);
	finished = true; 
    } catch (Exception e) {
      if (GroupCommunication.shouldLog(GroupCommunication.INFO)) 
	GroupCommunication.log("Failed to connect to coordinator at " + FailureDetector.getCoordinator(), e);

      FailureDetector.setCoordinator(null);
      FailureDetector.setNodeListenerHostname(null);
      if (cSock != null) {
        // drop the endpoint opened above, and its socket
        EndPoint cep = (EndPoint) endPointList.get(cAddr);
        if (cep != null && cep.s == cSock) endPointList.remove(cAddr);
        try {
          cSock.close();
        } catch (IOException ecl) {
        }
      }
    }// end catch 
    return finished;
  }

  /*
   * Connect to a node according to the given address and to return the coordinator info. 
   * RETURN: the coordinator address, or null if the reply holds no address.
   */
   static Address getCoordinatorFromANodeListener(Address nla)
     throws GroupException {
     Address result = null;
     Socket nLSock = null; 
       
     try{
       nLSock = createSocket(nla.ip, nla.port);
       nLSock.setSoTimeout(s_timeout); // don't want to waste a lot of time. 
       StreamHandler sh = new StreamHandler(nLSock);
       Packet pk = new Packet(Packet.REQ_COORDINATOR, 0, ssep.addr, null, null); // coordinator request
       sh.write(pk);
       pk = sh.read();
       Serializable result0 = pk.message;
       if (result0 != null && result0 instanceof Address) {
           result = (Address) result0; 
       }
     }catch(Exception e){
       throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
	 GroupCommunication.EXP_GRP_REPLYISNULL);
     }finally {
       try{
         if (nLSock != null){
           nLSock.close();
         }
       }catch(Exception ecl){
       }//end catch
     }// end finally 
     return result; 
   } 
  
  /**
   * Send an election vote to a node listener.
   */
  static void sendElectionVoteTo(Address nodeListener, ElectionNotification vote){
    Socket nLSock = null; 
    StreamHandler sh = null;
    
    try{
      nLSock = createSocket(nodeListener.ip, nodeListener.port);
      nLSock.setSoLinger(false, 1);//don't wait 
      nLSock.setSoTimeout(s_timeout); // don't want to waste a lot of time. 
      sh = new StreamHandler(nLSock); 
      Packet ackPkt = new Packet(
        Packet.ELECT_COORDINATOR, 0, 
        getLocalAddress(), null, vote);
      sh.write(ackPkt);
      sh.read(); // read the ack. 
      if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
        GroupCommunication.log("Sent vote: " + 
	      vote + " to " + nodeListener.toString(true) );
      }
    } catch (Exception e) {
      if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
        GroupCommunication.log("Unable to send vote: " + 
	      vote + " to " + nodeListener.toString(true) );
      }
    } finally {
      try {
        if (sh != null) {
          sh.close();
        }
      } catch (Exception ecl) {
      }// end catch 
    }// end finally 
  }

  /**
   * Sort a list of addresses. 
   * Return: the sorted array, or null if the list is null or empty. 
   */
  static Address[] getASortedAddressList(Vector disc){
    if (disc != null && disc.size()>0){
      TreeSet t = new TreeSet(disc);
      Address[] aa = new Address[t.size()];
      t.toArray(aa);
      return aa;
    }// end if 
    return null; 
  } // end code.   

  static void terminateNodeListenerAt(Address naNode) throws GroupException {
    Socket nLSock = null; 
    try{
      nLSock = createSocket(naNode.ip, naNode.port);
      nLSock.setSoTimeout(s_timeout); // don't want to waste a lot of time. 
            
      StreamHandler sh = new StreamHandler(nLSock);
      Packet pk = new Packet(Packet.STOP_NODELISTENER, 0, ssep.addr, null, null); // terminate request
      sh.write(pk);
      pk = sh.read(); // read the ack. 
    }catch(Exception e){
      throw new GroupException("Unable to terminate Node Listener at "+ 
      naNode.toString(true), e);
    }finally {
      try{
        if (nLSock != null){
          nLSock.close();
        }
      }catch(Exception ecl){
        //catch everything
      }//end catch
    }// end finally 
  }// end code
  
  /**
   * Terminate this process.
   */
  public static void term(){
    terminated = true; 

    if (sender != null) {
      sender.stopit();
      sender = null;
      asQ = null;
    }
    receivingQList.clear();

    // Stopping the node listener before the termination multicast also clears the vote buffer.
    stopNodeListener(); // stop node listener. unlock waiting threads.  
    try{
      //send a termination packet to the group. This is for 
      //shutting down in a best effort manner. 
      Packet tp = new Packet(Packet.TERM, 0, ssep.addr, 
      GroupManager.SYSTEM_GROUP, null);
      multicast(tp, true);
      // A 600 ms pause gives the best-effort termination packet time to go out before the
      // endpoints are closed.
      Thread.sleep(600); // give the message chance to be delivered. 
    }catch(Exception e){
    }// end catch 

    for(Enumeration en = endPointList.elements(); en.hasMoreElements();){
      try{
        EndPoint ep = (EndPoint)en.nextElement();
        ep.close();
        ep.handler.join(2000);
      }catch(Exception ne){
      }// end catch 
    }// end for

    try{
      ssep.close();// stop accepting new connection.
    }catch(Exception ee){
    }// end catch
    
    //clean up.
    endPointList.clear();
    addrList.clear();
    receivingQList.clear();
  }

  /**
   * Implements async. sending capability. 
   */
  public static void send(Packet pk) 
    throws GroupException, IOException, InterruptedException
  {
    if (terminated) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    // Receiver threads must not block on a send for these packet types, so the packet is handed to
    // the Sender thread through the queue.
    if (tg.equals(Thread.currentThread().getThreadGroup()) && (pk.type == Packet.USER_MSG || pk.type == Packet.PING_ACK )){
      //The sending caller is from the Receiver thread, asy. call is requested. 
      Job j = new Job(Job.SEND, pk);
      asQ.enqueue(j);
    }else{
      //really need to send a message to a member 
      syncSend(pk);
    }//end else
  }

  /**
   * This method is used to send a packet to a member. 
   * It returns when the message is sent out. 
   */
  public static void syncSend(Packet pk) 
    throws GroupException, IOException, InterruptedException 
  {
    EndPoint ep;

    ep = (EndPoint) endPointList.get((Address)pk.destination);
    if (ep == null) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOCONNECTION+pk.destination);
    }
    boolean locked = false;
    //try to get current minmax data.
    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    MessageBuffer cmb = GroupManager.getCurrentViewInfo(
      GroupManager.SYSTEM_GROUP).getMessageBuffer();
    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
    
    // Send the message
    try {
      GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
      locked = true; 
      View av = GroupManager.getLatestViewInfo(
        GroupManager.SYSTEM_GROUP).getView();
      pk.vid = av.getVid();
      pk.receiverIndex = av.getMembers().indexOf(pk.destination);
      pk.receiverPosition = ((Address)(pk.destination)).getPosition();
      pk.senderIndex = av.getMembers().indexOf(getLocalAddress());
      // The receive vector and total order number are attached only when the buffer changed;
      // unlike syncMulticast, the updated flag is not reset here.
      if (cmb.updated()){
        pk.setReceiveArray(cmb.getReceiveVector());
        pk.setReceivedTONumber(cmb.getReceivedTONumber());
      }

      // Writes and the byte counter are guarded by the endpoint lock so packets from different
      // threads do not interleave on one stream.
      synchronized(ep.lock){
        ep.write(pk);
        ep.counter += pk.getSize(); // update the counter. 
        // After about CLEAN_INTERVAL bytes the stream is reset and the counter starts again from
        // zero.
        if (ep.counter >= CLEAN_INTERVAL) {
          ep.reset(); // reset TCP buffer. 
          ep.counter = 0;
        } 
      }// end synch.
      if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
        GroupCommunication.log("syncSend: "+pk);
      } else if (GroupCommunication.shouldLog(GroupCommunication.INFO) && pk!=null) {
        GroupCommunication.log("syncSend: "+pk.getType()+" to " + ep.addr.toString(true));
      }
    }catch(IOException eio){// probably the cache is down. 
      if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
        GroupCommunication.log("syncSend Warning: "+eio.getMessage() + ". ep:" + ep);
      }
      throw eio;// rethrow. 
    }finally{
      if (locked){
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }    // end finally 
  }

  /**
   * This method is used to send a packet to a coordinator. 
   * If the caller is a Receiver thread, the packet is queued and 
   * null is returned. 
   */
  public static ReplyInfo sendTotalOrderedMsg(Packet pk) 
    throws GroupException, IOException, InterruptedException 
  {
    if (terminated) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    // Any total-ordered send from a receiver thread is queued, and the caller gets null instead of
    // a ReplyInfo.
    if (tg.equals(Thread.currentThread().getThreadGroup())){
      //The sending caller is from the Receiver thread, asy. call is requested. 
      Job j = new Job(Job.TOTALSEND, pk);
      asQ.enqueue(j);
      return null; 
    }else{
      return syncSendTotalOrderedMsg(pk);
    }//end else
  }

  /**
   * This method is used to send a packet to the coordinator. 
   * It returns when the message is sent out. 
   */
  public static ReplyInfo syncSendTotalOrderedMsg(Packet pk) 
    throws GroupException, IOException, InterruptedException 
  {
    EndPoint ep;
    ReplyInfo ri = null; 

    ep = (EndPoint) endPointList.get(FailureDetector.getCoordinator());
    if (ep == null) {
      // When no endpoint exists for the coordinator and the coordinator is this node, the message
      // is multicast directly as the sequencer.
      if (!(isMyself(FailureDetector.getCoordinator()))) {
        throw new GroupException(GroupCommunication.EXP_GRP_NOCONNECTION 
           + FailureDetector.getCoordinator());
      } else {
        // I am chosen as the coordinator. Broadcast over multicast instead. 
        return multicastTotalOrderedMsg(pk);
      }// end else 
    }//end if


    boolean locked = false;
    //try to get current minmax data.
    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    MessageBuffer cmb = GroupManager.getCurrentViewInfo(
      GroupManager.SYSTEM_GROUP).getMessageBuffer();
    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
    
    // Send the message
    try {
      GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
      locked = true; 
      View av = GroupManager.getLatestViewInfo(
        GroupManager.SYSTEM_GROUP).getView();
      pk.vid = av.getVid();
      pk.receiverIndex = av.getMembers().indexOf(FailureDetector.getCoordinator());
      pk.receiverPosition = FailureDetector.getCoordinator().getPosition();
      pk.senderIndex = av.getMembers().indexOf(getLocalAddress());
      //Process buffer before sending out the message.
      cmb.save(pk);
      if (cmb.updated()){
        pk.setReceiveArray(cmb.getReceiveVector());
        pk.setReceivedTONumber(cmb.getReceivedTONumber());
      }

      synchronized(ep.lock){
        ep.write(pk);
        ep.counter += pk.getSize(); // update the counter. 
        if (ep.counter >= CLEAN_INTERVAL) {
          ep.reset(); // reset TCP buffer. 
          ep.counter = 0;
        }
      }// end synch.
      
      if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
        GroupCommunication.log("syncSendTotalOrderedMsg packet: "+pk);
      }
      ri = new ReplyInfo(av);
      if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
        GroupCommunication.log("syncSendTotalOrderedMsg: "+pk);
      } else if (GroupCommunication.shouldLog(GroupCommunication.INFO) && pk!=null) {
        GroupCommunication.log("syncSendTotalOrderedMsg: "+pk.getType()+" to " + ep.addr.toString(true));
      }

    }catch(IOException eio){// probably the coordinator is down. 
      if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
        GroupCommunication.log("syncSendTotalOrderedMsg Warning: "+eio.getMessage() + ". ep:" + ep 
          + ", msg:" + pk);
      }//end log not
      throw eio;// rethrow. 
    }finally{
      if (locked){
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }    // end finally 
    return ri; 
  } 

  /**
   * multicast the packet to the group. 
   */
  public static ReplyInfo multicast(Packet pk) 
    throws GroupException, IOException, InterruptedException 
  {
    return multicast(pk, false); // not terminated. 
  }

  /**
   * multicast the packet to the group. 
   * @param tFlag is set when term is processing. No exception is 
   * thrown if terminated is sign on. 
   */
  private static ReplyInfo multicast(Packet pk, boolean tFlag) 
    throws GroupException, IOException, InterruptedException 
  {
    if (terminated && !tFlag) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    // Only these packet types are queued when sent from a receiver thread; other types are sent
    // synchronously even from that group.
    if (tg.equals(Thread.currentThread().getThreadGroup()) 
    && (pk.type == Packet.USER_MSG
    || pk.type == Packet.PING
    || pk.type == Packet.TERM)) {
      //The sending caller is from the Receiver thread, asy. call is requested. 
      Job j = new Job(Job.MULTICAST, pk);
      asQ.enqueue(j);
      return null; 
    }else{
      //really need to send a message to a member 
      return syncMulticast(pk);
    }//end else
  }

  /*
   *This is the sync. version of the multicast method. 
   *It returns a ReplyInfo for the view the message was sent in. 
   */
  public static ReplyInfo syncMulticast(Packet pk) throws GroupException, IOException, InterruptedException {
    View av = null; 
    boolean locked = false; 
    ReplyInfo result = null; 
    try{
      detSyncMulticast:
      {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        locked = true; 
        ViewInfo latestVI = GroupManager.getLatestViewInfo((String)pk.destination);
        av = latestVI.getView();
        pk.vid = av.getVid();
        pk.senderIndex = av.getMembers().indexOf(getLocalAddress());
        MessageBuffer cmb = latestVI.getMessageBuffer();
        if (cmb.updated()){
          pk.setReceiveArray(cmb.getReceiveVector());
          pk.setReceivedTONumber(cmb.getReceivedTONumber());
          cmb.setUpdated(false);
        }
        Vector alnp = av.getMembers();
        Vector epList = latestVI.getEPList();// has members from latest view. 
        Hashtable epht = Transport.getEndPointList(); //keeps up-to-date conn. 
        if (alnp == null || epList == null) {
          throw new GroupException(GroupCommunication.EXP_GRP_NOGROUPINFO);
        }
        EndPoint ep;
        Address al;
        for(int i=0; i<alnp.size(); i++) {
          pk.receiverIndex = i;
          al = (Address)alnp.elementAt(i);
          pk.receiverPosition = al.getPosition();
          if(!isMyself(al)){
            ep = (EndPoint) epht.get(al);
            if (ep != null) {
              // no one else is sending on this connection 
              synchronized(ep.lock){
                try {
                  ep.write(pk);
                  ep.counter += pk.getSize(); // update the counter. 
                  if (ep.counter >= CLEAN_INTERVAL) {
                    ep.reset(); // reset TCP buffer. 
                    ep.counter = 0;
                  }
                }catch(Exception e) {
                  if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                    GroupCommunication.log("Warning: Can't send msg from " + ssep.addr + " to "+ep.addr+" :"+e);
                  }
                }
              }//end synch
            } else {//no Connection to that list of members.
              if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                GroupCommunication.log("Warning, no connection to " + al);
              }
              if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
                GroupCommunication.log("Unable to send [" + pk +"] to [" + al+ "]");
              }
            }//else
          }else{
            //to myself. But do not send to myself....
            result = new ReplyInfo(av); 
          }// end else
        }// end for
        if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
          GroupCommunication.log("syncMulticast: "+pk + " in view:" + av.getVid());
        } else if (GroupCommunication.shouldLog(GroupCommunication.INFO) && pk!=null) {
          GroupCommunication.log("syncMulticast: "+pk.getType() + " in view: "+av.getVid());
        }
      }//end
    } finally {
      if (locked) {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }

    return result;
  }

  /*
   *Multicast an message sent by a member of the group. 
   *AVAILABLE from the application. 
   */
  public static synchronized ReplyInfo multicastTotalOrderedMsg(Packet pk)
    throws GroupException, IOException, InterruptedException 
  {
    if (terminated) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    // The sequence number is assigned when the packet is sent (syncMulticastTotalOrderedMsg).
    if (tg.equals(Thread.currentThread().getThreadGroup())) {
      //The sending caller is from the Receiver thread, asy. call is requested. 
      Job j = new Job(Job.TOTALMULTICAST, pk);
      asQ.enqueue(j);
      return null; 
    }else{
      //really need to send a message to a member 
      return syncMulticastTotalOrderedMsg(pk);
    }//end else
  
  }
  
  /*
   * This is the synchronous version of the multicastTotalOrderedMsg method.
   * It is called from the sending queue or from multicastTotalOrderedMsg.
   */
  public static synchronized ReplyInfo syncMulticastTotalOrderedMsg(Packet pk)
    throws GroupException, IOException, InterruptedException 
  {
    View av = null; 
    boolean locked = false; 
    ReplyInfo result  = null; 
    // Numbered under the lock that also orders the local delivery and the sending.
    pk.setSequenceNumber(Packet.incSequencer());
    try{
      detSyncMulticast:
      {        /*
         * If the view id of the packet is -1, then this method is called 
         * by the original caller of multicastTOMsg method. Otherwise, 
         * the packet is re-multicast to all available processes in 
         * the latest view.
         */
        ViewInfo latestVI;
        Vector alnp;
        Vector epList;
        // A view id of -1 marks a packet from the local caller, which is stamped, saved and
        // delivered locally before sending; any other id is a re-multicast of a packet already
        // stamped in an earlier view.
        if (pk.getVid() == -1) {
          GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
          locked = true; 
          latestVI = GroupManager.getLatestViewInfo((String)pk.destination);
          av = latestVI.getView();
          pk.vid = av.getVid();
          pk.senderIndex = av.getMembers().indexOf(getLocalAddress());
          pk.fromMyself = true;
          MessageBuffer cmb = latestVI.getMessageBuffer();
          cmb.save(pk);
          Receiver.deliver(pk, cmb);
          if (cmb.updated()){
            pk.setReceiveArray(cmb.getReceiveVector());
            pk.setReceivedTONumber(cmb.getReceivedTONumber());
            cmb.setUpdated(false);
          }//end if 
          alnp = av.getMembers();
          epList = latestVI.getEPList();
          if (alnp == null || epList == null) {
            throw new GroupException(GroupCommunication.EXP_GRP_NOGROUPINFO);
          }
        }else{
          GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
          locked = true; 
          latestVI = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP);
          av = latestVI.getView();
          
          alnp = av.getMembers();
          epList = latestVI.getEPList();
          //save the packet in the buffer of the view it was sent in. 
          ViewInfo vi = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP, pk.getVid());
          if (vi != null){
            MessageBuffer msgBuf = vi.getMessageBuffer();
            msgBuf.save(pk);
          }// end code.
          Receiver.deliver(pk, vi == null ? null : vi.getMessageBuffer());
          if (alnp == null || epList == null) {
            throw new GroupException(GroupCommunication.EXP_GRP_NOGROUPINFO);
          }// end if 
        }//end else
        int partitionIdx = 0;
        EndPoint ep;

        for(int i=0; i<alnp.size(); i++) {
          pk.receiverIndex = i;
          pk.receiverPosition = ((Address)alnp.elementAt(i)).getPosition();
          if(!isMyself((Address)alnp.elementAt(i))){
            // EndPoints in epList are taken in order, one per member that is not this node, so the
            // list order must match the member order with the local node left out.
            if (partitionIdx < epList.size()){
              ep = (EndPoint) epList.elementAt(partitionIdx);
              if (ep != null) {
                synchronized(ep.lock){
                  try {
                    ep.write(pk);
                    ep.counter += pk.getSize(); // update the counter. 
                    if (ep.counter >= CLEAN_INTERVAL) {
                      ep.reset(); // reset TCP buffer. 
                      ep.counter = 0;
                    }
                  }catch(Exception e) {
                    if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                      GroupCommunication.log("Warning: Can't send msg from " + ssep.addr + " to "+ep.addr+" :"+e);
                      
                    }
                  }
                }//end synch
              }// end if
              partitionIdx++;
            }else{//no Connection to that list of members.
              if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
                GroupCommunication.log("Warning, no connection to " + alnp.elementAt(i));
              }
            }//else
          }else{ 
            //to myself. But do not send to myself....
            result = new ReplyInfo(av); 
          }// end else
        }//end for
        if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
          GroupCommunication.log("syncMulticastTotalOrderedMsg: "+pk + " in view:" + av.getVid());
        } else if (GroupCommunication.shouldLog(GroupCommunication.INFO) && pk!=null) {
          GroupCommunication.log("syncMulticastTotalOrderedMsg: "+pk.getType() + " to view: "+av.getVid());
        }// end if 


      }// end detSyncMulticast
    } finally {
      if (locked) {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }
    
    return result;
  }

  public static void registerReceivingQueue(String name, MessageQueue recvQ) {
    receivingQList.put(name, recvQ);
  }

  public static void deregisterReceivingQueue(String name, MessageQueue recvQ) {
    receivingQList.remove(name);
  }
  
  /*
   *Remove the address and its end point. 
   */
  static void removeAddress(Address a){
    if (a != null){
      addrList.removeElement(a);
      endPointList.remove(a);
    }
  }

  static void removeEndPoint(Address a){
    if (a != null) {
      endPointList.remove(a);
    }// end if
  }

  /*
   *Is this a local address? 
   */
  static boolean isMyself(Address a){
    return ssep.addr.equals(a);
  }
  
  /*
   *Replaces the address list.
   */
  synchronized static void setAddrList(Vector vl){
    // The list is replaced with a copy, and readers also get a copy, so callers never share the
    // internal Vector.
    addrList = new Vector(vl);
  }
 
  synchronized static Vector getAddrList(){
    return new Vector(addrList);
  }

  static Hashtable getEndPointList(){
    return endPointList;
  }

  static Address getLocalAddress() {
    return ssep.addr;
  }

  /**
   * Start local node listener. 
   *
   * Return value: true: node listener is running OK. 
   * false: node listener is failed to start. 
   */
  static boolean startNodeListener() {
    boolean running;
    synchronized(nodeListernerLock) {
      if (nlistener == null){
        running = nlinit();
      }else{
        running = true;
      }// end else
    }// end w
    return running;
  }// end method
  
  /**
   * Is the layer ready to use? Unless this flag is set. It is unsafe
   * to initialize MessageQueue! 
   * or to use sending operations described in this class 
   */
  static boolean isReady() {
    return !initializing;
  }

  /**
   *Is NL death detectable? 
   */
  static boolean isNLDeathDetectable() {
    return s_config.isNLDeathDetected(); 
  }
  
  /**
   * Add a new vote. 
   */
  static void addElectionVote(ElectionNotification v){
    synchronized(electionVotes){
      // Votes arriving while collection is off are dropped.
      if (enableColletingVotes) {
        electionVotes.addElement(v);
        electionVotes.notifyAll();
      }
    }// end w
  }// end code.
  
  /**
   * Reset the vote buffer. 
   */
  static void clearElectionVoteBuffer() {
    synchronized(electionVotes){
      electionVotes.clear();
    }// end w
  }
  
  /**
   * Enable. Disable to receive election vote. 
   */
  static void toEnableCollectingVotes(boolean b) {
    enableColletingVotes = b; 
  }// end method 
  
  /**
   * to find a coordinator from the New coordinator votes.
   * returns the first vote if one is found, null if not. 
   * It is synchronous.  
   */
  static ElectionNotification getACoordinatorVote(){
    ElectionNotification result = null;
    synchronized(electionVotes) {
      try {
         //wait for other votes, at most one multicast interval.  
        electionVotes.wait(s_config.getMulticastInterval());
      }catch(InterruptedException eintr) {
      }
      if (electionVotes.size() > 0) {
        Object o = electionVotes.firstElement();
        if (o != null && o instanceof ElectionNotification) {
          result = (ElectionNotification)o;
       }
       // if multiple votes, just use the first one
       electionVotes.removeElementAt(0); // remove it
      }// end if 
    }// end w
    return result; 
  } 

  static ThreadGroup getRTG(){
    return tg;
  }

  static void resetCleanInterval(int mSize) {
    if (mSize <= 1) {
	    return; 	
	}

	// Integer division first, then rounding a whole number, so the result is a multiple of 1024
	// bytes; for example mSize 5 gives 4096/4 = 1024, times 1024 = 1048576. Sizes of 1 or less
	// leave the interval unchanged, which also keeps the divisor from reaching zero.
	CLEAN_INTERVAL = Math.round(4*1024/(mSize-1))*1024;
	
  }
}
