package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ias.cache.group.Address;

/** This class contains various cache attributes used to initialize a cache.
    <p>There are four main attributes that the user needs to be concerned, they are: Max size, Max
    objects, Disk Size, and Distribute. The four of these <b>together</b> allow the cache algorithms
    to function in an optimal fashion.
    <p><b>Max Size:</b> This is a value in megabytes of the max memory you want dedicated to storing objects
    in cache, in this implementation it is only a rough guide line, since the actual size stored is
    through estimation. It is an option attribute of Cache. To use it you must call
    <code>setMaxSize()</code>, so if you want to disable the usage of this attribute, simply set to
    zero.
    <p><b>Max Objects:</b> This is the max number of objects you want stored in memory. Set this value to
    the roughly the number of objects that take about 50% of the heap in memory, too big and you will
    start thrashing, you system will slow down, and the dynamic paging algorithm will spill it's own
    blocks to disk, too small and your cache will be ineffective, so extensive disk access will be
    necessary to service the requests.
    <p>Disk Size: This is the max in megabytes that the disk cache can used for spilling objects
    as the in memory cache reaches capacity. As your system grows these number will need to be monitored, to
    ensure that all available disk space is not being used to store cache objects.
    <p>Distribute: This is basically an on off switch that tells the cache whether or not to distribute
    cached objects across a pool of nodes on a network.
    <p><b> Transport:</b> There are two transports, the first is the ( regular ) <b> TCP </b>
    connection. The second is a <b>HTTP</b> tunnel.
*/
public class CacheAttributes {
  
  /** Version read from the default configuration */
  public String version;

  /** Whether cached objects are distributed across nodes */
  public boolean distribute;
  /** The cache should automatically initialize itself */
  public boolean autoInit;
  /** Max number of objects in memory before holding to disk */
  public int maxObjects;
  /** Max size in megs of objects in memory before holding to disk */
  public int maxSize;
  /** Size of disk cache in megs*/
  public int diskSize;
  /** Dir where disk cache will go */
  public String diskPath;
  /** Optimum length of time in seconds between regular cleaning cycles
      Make this value variable to improve performance.*/
  public int cleanInterval;
   /** If coordinator dies, how many seconds will be allocated to elect a new one.
       If  system is very active. then this value should be small, if system is
       relatively inactive this value can be larger and more cache objects will
       be generated.*/
  public int pingInterval;
  /** Specfies the name of the logging class */
  public String logger;
  /**This indicates the file to be used to logging messages*/
  public String logFileName;
  /**Indicates what type of message to be logged*/
  public int logSeverity;
  /**Vector of Addresses ( if the count is not zero), the internal address representation */
  Vector cacheAddr;
  /** Name of class that handles catching and flushing cache objects */
  public String capacityPolicy;
  /** governs how many objects are dropped when cache is full */
  public int capacityBuffer;
 /** This is the about of time an object can live with out hits before it is
     dropped down to disk cache */
  public int maxIdleTime;
  /** currently either TCP or HTTP */
  public int transport;
  /** Whether SSL is enabled */
  public boolean isSSLEnabled;
  /** This is the location of the kestore ... or null, which means none */
  public String keyStoreLocation;
  /** This is the location or the config file ... for SSL */
  public String sslConfigFilePath;
  /** address to express explicitly */
  public String localAddress;
  /* cache name */
  public String cacheName;

  /* this allows you to detect remote node failures ( if one of the cluster machines fails */
  /* this value is set to true by default */
  /* this prevents acquisition of a precise port and machine name */
  /* if the node doesn't die .. this will not be detectable */
  /*** BE CAREFUL ***/
  public boolean nlDeathDetectable = true;
  /*  port used by NodeListener to communicate with NM
      See setter for more info, do NOT set it unless you know what you are doing */
  public int overrideNLPort = -1;

  /** use multicasting to discover and resolve addresses */
  /** multicast address - default*/
  public String multicastAddr = "228.6.8.9";
  
  /** multicast Port - default */
  public int multicastPort = 11111;
  
  /** multicast interval in seconds */
  public int multicastInterval = 300; 
  
  /** use multicast - default false ... enable multicast based communication for resolution of Addresses */
  public boolean useMulticast = false;
  
  /** multicast TTL */
  public int multicastTTL = 0;
  
  /** passed to node manager for resolution interval */
  public long resolutionInterval = 3000;
  
  /** use priority order for selecting the coordinator - default false */
  public boolean usePriorityOrder = false;

  /** set the lower boundry of ephemeral ports */
  public int lowerPortBoundry = 0;

  /** set the upper boundry of ephemeral ports */
  public int upperPortBoundry = 0;
 
  boolean maxObjectsSet;
  boolean maxSizeSet;
  boolean diskSizeSet;
  boolean logSeveritySet;
  boolean cleanIntervalSet;
  boolean capacityBufferSet;
  boolean nameSet;
  boolean autoInitSet;

  public static final int TCP = 0;
  public static final int HTTP = 1;

  static final String TRANSPORT_TCP = "TCP";
  static final String TRANSPORT_HTTP = "HTTP";

  static final String DEFAULT_CONFIG = "CacheDefaultConfig.properties";

  static final String CACHE_CONFIG = "javacache.properties";

  private Hashtable configTable;

  private Address defaultDiscovery; // first discovery address of the default config

  /**
   * Reads the bundled default configuration; its first discovery address becomes the fallback and
   * is dropped from the list.
   */
  public CacheAttributes() throws CacheException {
    try {
      maxObjectsSet = false;
      maxSizeSet = false;
      diskSizeSet = false;
      logSeveritySet = false;
      cleanIntervalSet = false;
      capacityBufferSet = false;
      nameSet = false;

      // Percentage, kept within 0 to 100 by setCapacityBuffer.
      capacityBuffer = 15;  // default is 15%
      autoInit = true;  // default is true

      // The true flag lets the version be taken from this file; other files cannot change it.
      readConfig(DEFAULT_CONFIG, true); // figure out the version
      // Fails with an exception wrapped as CacheException if the default file lists no
      // discoveryAddress, because cacheAddr is then null.
      defaultDiscovery = (Address) cacheAddr.get(0);
      // Removing the default entry means an empty list later stands for "use defaultDiscovery".
      cacheAddr.remove(0);
    }
    catch (CacheException e) {
      // Rethrown as is so it is not wrapped a second time by the generic handler below.
      throw e;
    }
    catch (Exception e) {
      throw new CacheException(null, e);
    }
  }
  
  /**
   * Only keys present in the file overwrite fields; absent keys keep their current values. A bad
   * number throws NumberFormatException.
   */
  void readConfig(String fileName, boolean realSystem) throws Exception {
    getConfigInfo(fileName); // read everything into a table... 
    String val; 
    if (realSystem) {
      if ((val = getConfigItem("version")) != null) version = val;
    }
    if ((val = getConfigItem("cleanInterval")) != null) cleanInterval = Integer.parseInt(val);
    if ((val = getConfigItem("pingInterval")) != null) pingInterval = Integer.parseInt(val);
    if ((val = getConfigItem("maxSize")) != null) maxSize = Integer.parseInt(val);
    if ((val = getConfigItem("maxObjects")) != null) maxObjects = Integer.parseInt(val);
    if ((val = getConfigItem("logFileName")) != null) logFileName = val;
    if ((val = getConfigItem("logSeverity")) != null) logSeverity = CacheLogger.parseLogSeverity(val);
    if ((val = getConfigItem("logger")) != null) logger = val;
    if ((val = getConfigItem("diskPath")) != null) {
      // A literal "null" leaves diskPath unchanged; '/' becomes the platform separator, so "a/b"
      // is "a\b" on Windows.
      if (!(val.equalsIgnoreCase("null"))) diskPath = val.replace('/',File.separatorChar);
    }
    if ((val = getConfigItem("diskSize")) != null) diskSize = Integer.parseInt(val);
    if ((val = getConfigItem("distribute")) != null) {
      // Any value other than "true", in any case, turns distribution off.
      if (val.equalsIgnoreCase("true")) {
        distribute = true;
      }
      else{
        distribute = false;
      }
    }  
    
    if ((val = getConfigItem("useMulticast")) != null) {
      if (val.equalsIgnoreCase("true")) {
        useMulticast = true;
      }
      else{
        useMulticast = false;
      }       
    }
    
    if ((val = getConfigItem("multicastAddr")) != null) multicastAddr = val;
    if ((val = getConfigItem("multicastPort")) != null) multicastPort = Integer.parseInt(val);
    if ((val = getConfigItem("multicastInterval")) != null) multicastInterval = Integer.parseInt(val);
    if ((val = getConfigItem("multicastTTL")) != null) multicastTTL = Integer.parseInt(val);
    
    // Addresses are added to any already in cacheAddr, not put in place of them.
    if ((val = getConfigItem("discoveryAddress")) != null) buildAddrList(val);

 
    // Released because every lookup is done; getConfigItem would fail after this point.
    configTable = null; // no more need for the config table... 
  }
  
  /**
   * Looks on the classpath first, with a leading "/", and falls back to the plain file path only
   * if no resource is found.
   */
  void getConfigInfo(String file) throws Exception {
    String line;
    char[] ch;
    int sub, subTmp;
    configTable = new Hashtable();
    String fileName = "/"+file;
    InputStream strm;
    strm = ((cachedClass0 == null)?
           (cachedClass0 = classForName("oracle.ias.cache.CacheAttributes")) :
           cachedClass0).getResourceAsStream(fileName);
    if (strm == null) {
      strm = new FileInputStream(file);
    }

    BufferedReader reader = new BufferedReader(new InputStreamReader(strm));
    // tie into the input stream..
    while ((line = reader.readLine()) != null) {
      ch = line.toCharArray();
      // Empty lines and lines starting with '#' are skipped; a line without '=' is skipped too.
      if (ch.length == 0) continue;
      if (ch[0] == '#') continue;
      sub = 0;
      while (sub < ch.length) {
        if (ch[sub] == '=') break;
        sub = sub+1;
      }
      if (sub == ch.length) continue;
      subTmp = sub;
      // Anything after the first '#' that follows '=' is a trailing comment. For "a = 5 # x", the
      // key is "a" and the value "5".
      while (subTmp < ch.length) {
        if (ch[subTmp] == '#') break;
        subTmp = subTmp +1;
      }
      line = new String(ch,0,sub).trim();
      String value = new String(ch,sub+1,subTmp-sub-1).trim();
      // Keys are stored in lower case so lookups ignore case; an empty value is dropped, so the
      // field keeps its default.
      if (! value.equals("")) configTable.put(line.toLowerCase(),value);
    }
    reader.close();
  }
  
  private String getConfigItem(String item) {
    return (String)configTable.get(item.toLowerCase());
  }


  private void buildAddrList(String vals) throws UnknownHostException {
     int val;
     InetAddress addr = null;
     // Delimiters are returned as tokens so a ':' with no host before it can be told apart.
     // ",:7000" becomes the local host at port 7000.
     StringTokenizer toke = new StringTokenizer(vals, ":,", true);
     String token;
     while (toke.hasMoreTokens()) {
       token = toke.nextToken();
       if (token.equals(",")) {
         continue;
       }
       else if (token.equals(":")) {
         // A ':' with no host before it means the local host; after a host it only separates host
         // from port.
         if (addr == null) addr = InetAddress.getLocalHost();
         continue;
       }
       else {
         if (addr != null) {
           val = Integer.parseInt(token);
           // Entries read from the file are stored as original. A duplicate host and port is
           // ignored.
           addCacheAddr(addr,val,true);
           addr = null; // reset
         }
         else {
           // A host name is resolved at once, so an unknown host fails the whole read with
           // UnknownHostException.
           addr = InetAddress.getByName(token);
         }
       }
     }
  }

/***** Setters ***********/

  public void setDistribute(boolean value) {
    distribute = value;
  }

  public void setMaxObjects(int val) {
    maxObjects = val;
    maxObjectsSet = true;
  }

  public void setMaxSize(int val) {
    maxSize = val;
    maxSizeSet = true;
  }

  public void setDiskSize(int val) {
    diskSize = val;
    diskSizeSet = true;
  }

  public void setDiskPath(String val) {
    diskPath = val;
  }

  public void setCleanInterval(int val) {
    cleanInterval = val;
    cleanIntervalSet = true;
  }

  public void setPingInterval(int val) {
    pingInterval = val;
  }

  public void setLogger(String val) {
    logger = val;
  }

  public void setLogSeverity(int val) {
    logSeverity = val;
    logSeveritySet = true;
  }

  public void setLogFileName(String val) {
    logFileName = val;
  }

  public void setCapacityPolicy(String val) {
    capacityPolicy = val;
  }

  public void setAutoInit(boolean val) {
    this.autoInit = val;
    autoInitSet = true;
  }

  public void setCacheName(String val) {
    cacheName = val;
    nameSet = true;
  }

  public void setKeyStore(String val) {
   keyStoreLocation = val;
  }

  public void setSSLConfigFile(String val) {
    sslConfigFilePath = val;
  }

  public void setEnableSSL(boolean val) {
    isSSLEnabled = val;
  }

  public void setTransport(int val) {
    transport = val;
  }

  public void setLocalAddress(String val) {
    localAddress = val;
  }

  public void setCapacityBuffer(int val) throws InvalidArgumentException {
    // Only 0 to 100 inclusive is accepted; anything else throws and leaves the old value.
    if (val < 0 || val > 100) throw new InvalidArgumentException();
    capacityBuffer = val;
    capacityBufferSet = true;
  }
 

/* ******* Methods to set cache address info ***********/

  /** Adds the host address of a cache node. If there are
      more than one on a single machine than you should associate the same
      InetAddress object to each port. If the combination already exists, then this
      method is a no-op.
      The cache is a multicast system, so the second argument is the
      port you wish this host to listen on for messages. All hosts on a
      node should use the same port for multicast messaging.
   */
  public void addCacheAddr(InetAddress addr, int port) {
    addCacheAddr(addr,port,false);
  }

  /** Adds the host address of a cache node. If there are
      more than one on a single machine than you should associate the same
      InetAddress object to each port. If the combination already exists, then this
      method is a no-op.
      The cache is a multicast system, so the second argument is the
      port you wish this host to listen on for messages. All hosts on a
      node should use the same port for multicast messaging.
      The third argument is currently not used; no replacement takes place.
   */
  public void addCacheAddr(InetAddress addr, int port, boolean replace) {
    // The replace argument is ignored: false is always passed on, and the new entry is never
    // primary.
    addCacheAddr(addr,port,false,false);
  }

  /** Adds the host address of a cache node. If there are
      more than one on a single machine than you should associate the same
      InetAddress object to each port. If the combination already exists, then this
      method is a no-op.
      The cache is a multicast system, so the second argument is the
      port you wish this host to listen on for messages. All hosts on a
      node should use the same port for multicast messaging.
      The third argument allows the cache address to replace an old address
      stored at a particular inet address location.
      The fourth argument is the flag stored with the address.
   */

  public void addCacheAddr(InetAddress addr, int port, boolean replace, boolean primary) {
   addCacheAddr(addr,port,replace,primary,0);
  }

  /** Adds the host address of a cache node. If there are
      more than one on a single machine than you should associate the same
      InetAddress object to each port. If the combination already exists, then this
      method is a no-op.
      The cache is a multicast system, so the second argument is the
      port you wish this host to listen on for messages. All hosts on a
      node should use the same port for multicast messaging.
      The third argument allows the cache address to replace an old address
      stored at the same inet address.
      The fourth argument is the flag stored with the address.
      The fifth argument is the priority order of the address.
   */
  public void addCacheAddr(InetAddress addr, int port, boolean replace, boolean primary, int stackOrder) {
    Address added = null;
    Address entry = null;

    if (cacheAddr == null) cacheAddr = new Vector();
    added = new Address(addr,port,primary,stackOrder);
    int size = cacheAddr.size();
    for (int i=0; i<size;i++) {
      entry = (Address) cacheAddr.elementAt(i);
      if(entry == null) continue;
      // Addresses are matched by IP string. With replace, the first entry on that IP is
      // overwritten whatever its port; without it, only the same IP and port count as a duplicate.
      if (entry.getIPString().equals(added.getIPString())) { // same ip address
        if (replace) {
          cacheAddr.setElementAt(added, i);
          return;
        }
        else {
          if (port == entry.getPort()) return;
        }
      }
    }
    cacheAddr.addElement(added);
  }

   /** Adds a primary cache host address at the front of the list.
       Any existing entry with the same address - port combination is removed
       from the list; if that entry was original, the new front entry is
       created as original with the priority order of the old entry.
       The other entries keep their order behind it.
       Call this method at bootstrap time when you want to guarentee that a primary
       host is listening at a particular address - port.
       The cache is a multicast system, so the second argument is the
       port you wish this host to listen on for messages. All hosts on a
       node should use the same port for multicast messaging.
     */
    public synchronized void addPrimaryCacheAddr(InetAddress addr, int port) {
     Address added = null;
     Address entry = null;

     if (cacheAddr == null) {
       cacheAddr = new Vector();
       added = new Address(addr,port,false,0);
       cacheAddr.addElement(added);
       return;
     }

     int size = cacheAddr.size();
     // Priority order is size-1 of the old list; for a list of 3 the new entry gets 2.
     added = new Address(addr,port,false,size-1);
     Vector v = new Vector();
     v.addElement(added);
     for (int i=0; i<size;i++) {
       entry = (Address) cacheAddr.elementAt(i);
       if(entry == null) continue;
       // A matching IP and port is dropped from its old position; an original entry passes on its
       // priority order and the original flag to the new front entry.
       if (entry.getIPString().equals(added.getIPString()) && port ==entry.getPort()) {
         if (entry.isOriginal()) {
           int val = entry.getPriorityOrder();
           added = new Address(addr,port,true,val);
           v.setElementAt(added,0); // set primary
         }
       }
       else {
         // The other entries keep their relative order behind the new front entry.
         v.addElement(entry);
       }
     }
    // The list is swapped for a new one, so any enumerator still on the old list keeps reading the
    // old entries.
    cacheAddr = v;
  }

  /** This allows you to find out whether the stored address is original.
   */
  public boolean addressIsOriginal(InetAddress addr, int port) {
    Address entry = null;

    if (cacheAddr == null) cacheAddr = new Vector();
    Address target = new Address(addr,port);
    int size = cacheAddr.size();
    for (int i=0; i<size;i++) {
      entry = (Address) cacheAddr.elementAt(i);
      if(entry == null) continue;
      // The first entry whose getString form matches decides the result.
      if (entry.getString().equals(target.getString())) {// found the target address
         if (entry.isOriginal()) {
           return true;
         }
         else {
           return false;
         }
      }
    }
    return false; // can't find the element
  }


  /* This allows one to remove an address from the address list */
  public boolean removeCacheAddr(InetAddress addr, int port) {
    if (cacheAddr == null || cacheAddr.isEmpty()) return false;
    // Matching relies on Address.equals; only the first equal entry is removed.
    Address rem = new Address(addr,port,false,0);
    Address test = null;
    for (int i=0; i<cacheAddr.size(); i++) {
      test = (Address) cacheAddr.elementAt(i);
      if (test != null && test.equals(rem)) {
        cacheAddr.remove(i);
        return true;
      }
    }
    return false;
  }

  /** returns an enumeration of Strings.
      Each String should be in the format: ipaddress:port.
      This allows the caller to walk through the list of
      multicast addresses. If empty, then no
      elements will be returned.
  */
  public Enumeration getCacheAddrs() {
    return new AddrEnumerator();
  }

  /** For internal cache function use. Contains a this information about the address list */
  public CacheAddress[] getCoordinatorList() {
    CacheAddress[] ca = null;
    // Throws NullPointerException when no address list exists; only an empty list falls back to
    // defaultDiscovery.
    int size = cacheAddr.size();

    if (size == 0) {
      ca = new CacheAddress[1];
      ca[0] = new CacheAddress(defaultDiscovery);
      return ca;
    }
    else {
      ca = new CacheAddress[size];
    }
    for (int i=0; i<ca.length; i++) {
      ca[i] = new CacheAddress((Address) cacheAddr.get(i));
    }
    return ca;
  }

  /** For internal cache function */
  public Vector getAddrList() {
    if (cacheAddr == null || cacheAddr.size() == 0) {
      Vector v = new Vector();
      v.add(defaultDiscovery);
      return v;
    }
    // Returns the live list, so changes by the caller affect these attributes.
    return cacheAddr;
  }

  /** This returns the stored list , sep by ','
      using the toString form of each address.
      If empty, then the default discovery address is returned.
  */
   public String getAddrListString() {
     String retVal = "none";
     if (cacheAddr == null || cacheAddr.isEmpty()) {
       retVal = defaultDiscovery.toString();
     }
     else {
       retVal = ((Address) cacheAddr.elementAt(0)).toString();
       Address a;
       for (int i=1; i<cacheAddr.size(); i++) {
         a = (Address) cacheAddr.elementAt(i);
         retVal = retVal+","+a.toString();
       }
     }
     return retVal;
   }

   /** This returns the stored list , sep by ','
       using the getString form of each address.
       If empty, then the default discovery address is returned.
   */
   public String getAddrString() {
     String retVal = "none";
     if (cacheAddr == null || cacheAddr.isEmpty()) {
       retVal = defaultDiscovery.getString();
     }
     else {
       retVal = ((Address) cacheAddr.elementAt(0)).getString();
       Address a;
       for (int i=1; i<cacheAddr.size(); i++) {
         a = (Address) cacheAddr.elementAt(i);
         retVal = retVal+","+a.getString();
       }
     }
     return retVal;
   }

//***************** Addresses extensions listed below ***********************
  /** returns the explicitly set local address */

  public String getLocalAddress() {
    return localAddress;
  }

  /** default true */
  public boolean isNodeListenerDeathDetectable() {
    return nlDeathDetectable;
  }

  /** this allows you to detect remote node failures ( if one of the cluster machines fails */
  /** this value is set to true by default */
  /** this prevents acquisition of a precise port and machine name */
  /** if the node doesn't die .. this will not be detectable */
  /** DO NOT USE UNLESS YOU KNOW WHAT YOU ARE DOING */
  public void setNodeListenerDeathDetectable(boolean flag) {
    nlDeathDetectable = flag;
  }

  /** port used by NodeListener to communicate with NM
      do NOT set it unless you know what you are doing */
  public void setOverrideNodeListenerPort(int port) {
   overrideNLPort = port;
  }

  public int getOverrideNodeListenerPort() {
    return overrideNLPort;
  }

 /** Settings for using Multicasting to automatically find the group Address */ 
  public String getMulticastAddress() {
    return multicastAddr;
  }
  
  public int getMulticastPort() {
    return multicastPort; 
  }
  
  public int getMulticastInterval() {
    return multicastInterval;  
  }
  
  public int getMulticastTTL() {
    return multicastTTL;  
  }
  
  public boolean isMulticast() {
    return useMulticast;  
  }
  
  public long getResolutionInterval() {
    return resolutionInterval; 
  }
  
  public boolean isPriorityOrderEnabled() {
    return usePriorityOrder;  
  }

  public int getLowerPortBoundry() {
    return lowerPortBoundry;
  }

  public int getUpperPortBoundry() {
    return upperPortBoundry;
  }

  public void setLowerPortBoundry(int p) {
    lowerPortBoundry = p;
  }

  public void setUpperPortBoundry(int p) {
    upperPortBoundry = p;
  }

/******* Now for the formatting method ************/

  /**  This is a method to get a listing of all the known attributes of the cache so far. */
  public String toString() {
    String mSize;
    // Zero means the size limit is off and only the object count applies.
    if (maxSize == 0) {
      mSize = "using count only";
    }
    else {
      mSize = "" + maxSize + " mb";
    }
    String logLev = CacheLogger.severityToString(logSeverity);
    StringBuffer str = new StringBuffer();
    str.append("distribute = ");
    str.append(distribute);
    str.append(", \n");
    str.append("version = ");
    str.append(version);
    str.append(", \n");
    str.append("max objects = ");
    str.append(maxObjects);
    str.append(", \n");
    str.append("max cache size = ");
    str.append(mSize);
    str.append(", \n");
    str.append("diskSize = ");
    str.append(diskSize);
    str.append(" mb");
    str.append(", \n");
    str.append("diskPath = ");
    str.append(diskPath);
    str.append(", \n");
    str.append("clean interval = ");
    str.append(cleanInterval);
    str.append(", \n");
    str.append("ping interval = ");
    str.append(pingInterval);
    str.append(", \n");
    str.append("LogFileName = ");
    str.append(logFileName);
    str.append(", \n");
    str.append("Logger = ");
    str.append(logger);
    str.append(", \n");
    str.append("Log severity = ");
    str.append(logLev);
    str.append(", \n");
    str.append("cache address list = ");
    str.append(getAddrListString());
    str.append(", \n");
    str.append("transport = ");
    str.append(transport);
    str.append(", \n");
    str.append("isSSLEnabled = ");
    str.append(isSSLEnabled);
    str.append(", \n");
    str.append("keyStore = ");
    str.append(keyStoreLocation);
    str.append(", \n");
    str.append("sslConfigFilePath = ");
    str.append(sslConfigFilePath);
    str.append(", \n");
    str.append("localAddress = ");
    str.append(localAddress);
    str.append(", \n");
    str.append("lDeathDetectable = ");
    str.append(nlDeathDetectable);
    str.append(", \n");
    str.append("overrideNLPort = ");
    str.append(overrideNLPort);
    str.append(", \n");
    str.append("useMulticast = ");
    str.append(useMulticast);
    str.append(", \n");   
    str.append("multicastAddr = ");
    str.append(multicastAddr);
    str.append(", \n");   
    str.append("multicastPort = ");
    str.append(multicastPort);
    str.append(", \n");   
    str.append("multicastInterval = ");
    str.append(multicastInterval);
    str.append(", \n");   
    str.append("multicastTTL = ");
    str.append(multicastTTL);
    str.append(", \n");   
    str.append("resolutionInterval = ");
    str.append(resolutionInterval);
    str.append(", \n");   
    str.append("usePriorityOrder ");
    str.append(usePriorityOrder);
    str.append(", \n");
    str.append("lowerPortBoundry ");
    str.append(lowerPortBoundry);
    str.append(", \n");
    str.append("upperPortBoundry ");
    str.append(upperPortBoundry);

    return str.toString();
  }
    
    
  static int parseTransportInt(String val){
    // Unknown strings and null map to TCP; the match is case-sensitive, so "http" also gives TCP.
    int retVal = TCP; // default is TCP
    if (val == null) return retVal;
    if (val.equals(TRANSPORT_TCP)) {
      retVal = TCP;
    }
    else if (val.equals(TRANSPORT_HTTP)) {
      retVal = HTTP;
    }
    return retVal;
  }
    
  private class AddrEnumerator implements Enumeration {
    
    int next = 0;
    
    public boolean hasMoreElements() {
      // With no list, hasMoreElements reports one element before the first call, but nextElement
      // then throws NoSuchElementException.
      if (cacheAddr == null) {
        if (next > 0) return false;
      }
      else {
        // The size is read on every call, so elements added or removed during the walk change what
        // is returned.
        if (next >= cacheAddr.size()) return false;
      }
      return true;
    }
    
    /** returns a String */
    public Object nextElement() {
      if (cacheAddr == null) throw new NoSuchElementException();
      Address a = (Address) cacheAddr.elementAt(next);
      next = next +1;
      return a.getString();
    }
  }

  /**
   * A missing class becomes NoClassDefFoundError so it can be thrown without a checked exception.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Caches the class lookup used by getConfigInfo; set on first use without locking.
   */
  static Class cachedClass0;
}
