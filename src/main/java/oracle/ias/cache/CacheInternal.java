/*
 * Holds the process-wide state of an in-memory cache that can spill to disk and share objects
 * across a group of peers, and runs its lifecycle. init builds the loggers, water marks, bucket
 * table, disk directories and network channel under bootlock, and close tears them down again. All
 * state is static, and the CACHE_READY bit in flags gates most entry points. incrCurCnt and
 * decCurCnt track object counts and byte sizes; cleanCache, cleanMemoryCache and cleanDiskCache
 * evict toward the low-water mark. Each process keeps a local info file (size, uid, timestamp,
 * then appended invalidation records), which deathDetect and freeDisk read back to reclaim disk
 * space from dead or finished peers.
 */
package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.rmi.server.UID;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;
import oracle.ias.cache.group.GroupConfig;
import oracle.ias.cache.group.GroupException;
import oracle.ias.cache.group.View;

/**
 *<p>
 * CacheInternal is package use only.  The class has 3 functions:
 * <p>
 * 1. handle cache requests for various operations after the cache
 * was created.
 * <p>
 * 2. Provide methods for some Management operations.
 * <p>
 * 3. store and manipulate internal information, global variables of the
 * running cache.  Such as time stamps and auxilary activities like
 * capacity cleaning, statistics and log messages.
 * <p>
 */
public class CacheInternal {

    // status of an object in cache

    static final String DESTROYED="000DESTROYED$$";

    static final NullObj NULL_OBJECT = new NullObj();    // represent NULL object

    /**
     * Name of the subdirectory that makeDiskPath creates under the configured path, unless that
     * path already holds a global directory.
     */
    static final String DISKROOT = "diskCache";
    /**
     * Object state bits, combined in one long per object. Each constant is a distinct power of
     * two, so states are tested with & and set with |. Bits 31 and up need the long literal 1L,
     * because an int shift by 32 would wrap back to bit 0.
     */
    static final long OBJECT_FREE = 1L;         // the slot is free
    static final long OBJECT_LOADED = 1L<<1;    // object is loaded
    static final long OBJECT_LOADING = 1L<<2;   // object is being loaded
    static final long OBJECT_NEEDLOAD = 1L<<3;  // disk loaded, re-load
    static final long OBJECT_VALID = 1L<<4;     // object is valid
    static final long OBJECT_UPDATEALL = 1L<<5; // need update all replicas
    static final long OBJECT_INMEMORY = 1L<<6;  // object is in memory
    static final long OBJECT_GROUP = 1L<<7;     // object is a group
    static final long OBJECT_ONDISK = 1L<<8;    // object is on disk
    static final long OBJECT_DISTRIBUTE = 1L<<9;// object is distributed
    static final long OBJECT_NEEDVERIFY = 1L<<10; // need veriy with owner
    static final long OBJECT_REPLY = 1L<<11;    // reply for this message
    static final long OBJECT_DISKONLY = 1L<<12; // can store to disk only
    static final long OBJECT_DISKABLE = 1L<<13; // disk capable
    static final long OBJECT_MEMORY = 1L<<14;   // store to memory
    static final long OBJECT_REPLACE = 1L<<15;  // can replace existing
    static final long OBJECT_ORIGINAL = 1L<<16; // primary copy
    static final long OBJECT_SYNCUP = 1L<<17;   // will re-sync overwrite
    static final long OBJECT_FINDONLY = 1L<<18; // do not load
    static final long OBJECT_ATTRSET = 1L<<19;  // attributes specified
    static final long OBJECT_SYNCDEF = 1L<<20;  // default synchronized
    static final long OBJECT_NOWAIT = 1L<<21;   // no-wait
    static final long OBJECT_TTLDESTROY = 1L<<22; // expire action
    static final long OBJECT_WRITEONLY = 1L<<23;// write only
    static final long OBJECT_LOADER = 1L<<24;   // cache loader
    static final long OBJECT_STREAM = 1L<<25;   // streaming
    static final long OBJECT_REMOTELOAD = 1L<<26; // remote loading
    static final long OBJECT_NOTDEFINED = 1L<<27; // region not existing
    static final long OBJECT_REGION = 1L<<28;   // object is a region
    static final long OBJECT_DISABLED = 1L<<29; // object is disabled
    static final long OBJECT_ALLOWNULL = 1L<<30; // allow null value
    static final long OBJECT_MEASURESIZE = 1L<<31; //measure the size
    static final long OBJECT_LISTLOAD = 1L<<32; // listeners are loaded
    static final long EVENT_INV_TIMEOUT = 1L<<33; // disk invalidation timeout
    static final long EVENT_INV_REMOVED = 1L<<34; // disk invalidation removed

    /**
     * Any of the three load-progress bits; a state ANDed with this mask is zero only when none of
     * them is set.
     */
    static final long LOAD_MASK = OBJECT_LOADED|OBJECT_LOADING|OBJECT_NEEDLOAD;

    // mask for storing type
    static final long OBJECT_TYPES = (OBJECT_GROUP | OBJECT_DISKONLY |
        OBJECT_MEMORY);

    // attribute mask
    static final long OBJECT_ATTRIBUTES = (OBJECT_DISTRIBUTE | OBJECT_REPLY |
        OBJECT_DISKABLE | OBJECT_ORIGINAL | OBJECT_SYNCUP |
        OBJECT_SYNCDEF | OBJECT_TTLDESTROY |
        OBJECT_ALLOWNULL | OBJECT_MEASURESIZE);

    /* exception info */

    // exactly what is loading
    static String EXP_LOAD;
    /**
     * Each EXP_ message stays null until initExceptionLocale fills it from the resource bundle;
     * init calls that first, so exceptions built before init carry null messages.
     */
    static String EXP_VERIFY;

    // cache internal errors
    static String EXP_INTERNAL;
    static String EXP_DISKCACHE;
    static String EXP_DISKLOCK;
    static String EXP_DISKMDFILE;

    // something is wrong at caller
    static String EXP_BADID;           // ID is used for a diff. purpose
    static String EXP_BADHANDLE;       // handle error
    static String EXP_INVALID;    // invalid object
    static String EXP_NEGATIVE;   // object refcnt negative
    static String EXP_NEGREFCNT;        // can not decr refcnt

    static String EXP_GRPLOOP;    // loop in group
    static String EXP_NOLOAD;   // can't load

    static String EXP_CONWAIT;  // do not decrement ref count one more time

    // bad things may happen
    static String EXP_NOTIMPEVENT;
    static String EXP_BADADDR;    // bad address
    static String EXP_INVALID_SSLCONF; //there is invalid ssl config

    // buffer full
    static String EXP_FULL;
    static String EXP_RFULL;

    static String EXP_NA;   // cache not available
    static String EXP_DISKNA; // Disk not available
    static String EXP_PRIV; //  can not auto create cache and region
    static String EXP_GUSE; // can not have object in disk if private cache
    static String EXP_INVALARG;    // invalid argument
    static String EXP_INVALGRP;    // invalid group
    static String EXP_INVALHDL;    // invalid handle
    static String EXP_INVALOBJ;   //the object is invalid
    static String EXP_LDCONFL;  // can not load independent directly
    static String EXP_NETOFF; // network module is off
    static String EXP_NOTPOOL; // thread is not in freelist
    static String EXP_POOLEMPTY; //thread pool is empty
    static String EXP_NORETROBJ;    //there is no retrieved object
    static String EXP_NOIMPL;    //not implemented yet
    static String EXP_NULLOBJ; // do not due with NULL object
    static String EXP_NULLOBJNAM; // name is null
    static String EXP_OBJEXISTS; // object exists
    static String EXP_OBJNFOUND;    // object not found
    static String EXP_OBJNOSYNC;    // object not synced
    static String EXP_NOREGION; // region not defined
    static String EXP_NOGROUP; // group not defined
    static String EXP_RESPFAIL; // respond fail
    static String EXP_CANTCREATE; //can not create local diskcache
    static String EXP_BASEEXCEPT; //no base exception
    static String EXP_EXCEPTIONIN; //exception in load or verify
    static String EXP_ATTRSET; //attributes are already set
    static String EXP_INVALUPDATE; //do not update invalid
    static String EXP_NOTOWNER; //the object is not original of this cache
    static String EXP_SYNCDESTROYED; //destroyed during sync
    static String EXP_REDEFINELOCAL; //local cache is defined twice
    static String EXP_REMCACHENFOUND; //remote cache not found

    // state of a cache
    static final int CACHE_READY = 1;
    /**
     * The CACHE_ states are single bits OR-ed into flags, so ready, on-network and no-auto-init
     * can hold at the same time.
     */
    static final int CACHE_ONNET = 2;
    static final int CACHE_FLUSH = 4;
    static final int CACHE_NOAUTOINIT = 8;

    /** size of the hash table for cached objects */
    static final int HASHSIZE = 523;

    /**
     * Lower and upper bounds passed to ThreadPool.init; init raises the upper bound to the peer
     * count when the view has more than TP_MAX members.
     */
    static final int TP_MIN = 3;
    static final int TP_MAX = 10;

    /**
     * Milliseconds that close() waits for the cleaner thread to end before it moves on.
     */
    static final int TJ_TIMEOUT = 2000;
    /**
     * Stream buffer size in bytes, used when either the object limit or the byte limit is zero.
     */
    static final int STREAMBUFDEFAULT = 10240;

    /**
     * Half the width of the band between the high- and low-water marks, as a fraction of a limit.
     * init and resetAttributes combine it with capacityBuffer.
     */
    static final float WATERMARGIN = 0.03f;

    /**
     * Directory name of the shared diskcache; freeDisk also synchronizes on this interned
     * constant.
     */
    static final String GLOBAL_DISK_PATH = "global"; //the directory name
    static final String WORKING_PATH = "working";
    static final String INFO_FILE = "info";

    /**
     * Prefixes that tag each log line with the subsystem it comes from.
     */
    public static final String GROUP = "[Grp] ";
    static final String NET = "[Net] ";
    static final String DISK = "[Dsk] ";
    static final String MEM = "[Mem] ";
    static final String LOADER = "[Ldr] ";
    static final String CACHEMGR = "[CMg] ";
    static final String DISKMGR = "[DMg] ";
    static final String CACHEACC = "[Acc] ";

    /** index of the next bucket returned by getNextBucket() */
    static int nextbuck;
    /**
     * Start time in milliseconds of the current cleaning interval; newInterval moves it forward.
     */
    static long interval;
    static int intvllen;            // interval length

    /** object directory */
    static Bucket [] hashtab;

    /** The global load identifier*/
    static int loadId;

    /** local disk storage root path */
    static String rootDiskPath;

    /** local disk storage path */
    static String diskPath;

    /** global disk storage path */
    static String globalDiskPath;

    /**
     * Scratch directory inside the local diskcache. makeDiskPath sets it, the group config
     * receives it, and close removes it.
     */
    static String workingDir = null;

    /** asynchronous task queue*/
    static TaskQ asyncTaskQ;

    /** time to live list */
    static TimeQ ttlQ;

    /** response queue */
    static ResponseQ respQ;

    /** the distributed mode or in-proc mode */
    static boolean distributed;

    /** whether this is a session thread */
    static boolean session;

    /** cache cleaner thread */
    static Thread cleanerThr;

    /** disk cache listener thread */
    static Thread diskThr;

    /** maximum number of objects - 0 if unlimited */
    static int objectMax;

    /** maximum cache size in bytes - 0 if unlimited */
    static long cacheMaxSize;

    /** current object count */
    static int curObjCnt;

    /** current cache size in bytes*/
    static long curCacheSize;

    /** last assigned region number */
    static int regionNumber;

    /** default severity */
    static int severity;

    /** address list */
    static Vector addrList;

    /** Initial size of stream buffer */
    static int streamBufSize;

    /** cache attributes*/
    static CacheAttributes cAttr;

    /** logger for Cache data */
    public static CacheLogger logger;

    /** default logger */
    public static CacheLogger default_logger;

    /**
     * Pending DiskMessage invalidations whose disk slots peers may still read; freeDisk drains it
     * and deathDetect adds to it.
     */
    static Vector invalidationList;  //the disk invalidation list

    /** handle of the local diskcache info file */
    static RandomAccessFile pfHdl;
    /**
     * Lock on the disk root, exclusive when the cache is not distributed.
     */
    static FileLock lock; // use lock if the host is dedicated
    /**
     * Cross-process lock on the global info file, taken around each update of the shared size.
     */
    static FileLock diskSizeFileLock;
    /**
     * Id of the shared diskcache, read from or written to the global info file. It becomes this
     * member's group tag, so setDiskLeader can find members on the same disk.
     */
    static byte[] diskUid;
    /**
     * True while setDiskLeader has named this process the disk leader.
     */
    static boolean isDiskLeader;
    static int detectInterval;    //the disk detection interval
    static int pingInterval;    //the dm file update interval
    static long diskMaxSize;    //maximum disk size in  bytes
    static long localDiskSize;   //size of local diskcache
    static long globalDiskSize; //the sum of size of all the local diskcache
    /**
     * Configured capacity buffer as a fraction; a setting of 10 becomes 0.1.
     */
    static float capacityBuffer;
    static float highWater, lowWater;

    // sequence counter for getSeqId()
    private static long seqId = 0;

    /**
     * Id returned by Net.init; stays -1 in a non-distributed cache.
     */
    static int cacheId = -1;
    /**
     * Bit set of CACHE_ states; isReady, autoInit and getFlags read it without locking.
     */
    static int flags = 0;
    static String cacheAddress = null;
    /**
     * Monitor shared by init, close and cleanDiskCache, so start-up, shutdown and disk cleaning
     * never overlap.
     */
    static byte [] bootlock = new byte[0];
    /**
     * True while a statistics pass runs; reads and writes go through the aggStatus monitor, except
     * in cleanCache's final clear.
     */
    static boolean updatingStats = false;
    static CapacityPolicy capacityPolicy;
    static AggregateStatus aggStatus;

    // user defined cache name
    static String cacheHostName = null;

    // transport selection, mapped to the group channel mode in init()
    static int transport = 0;

    /**
     * Incremented by every close, so each restart runs under a new instance number.
     */
    static int cacheInstance = 0;

    static boolean isSSLEnabled = false;

    static String sslConfigFilePath = null;

    static String localAddress = null;

    static boolean nlDeathDetect = false;

    static int overrideNLPort = -1;

    public static final String RESOURCES =
                                    "oracle.ias.cache.messages.Translation";
    /**
     * Maps a region name to the ClassLoader registered for it.
     */
    static HashMap loaderMap;


    static {
        // Sets the fields to the same values their declarations give; the one new step is creating
        // loaderMap.
        flags = 0;
        cacheAddress = null;
        bootlock = new byte[0];
        updatingStats = false;
        cacheHostName = null;
        transport = 0;
        cacheInstance = 0;
        isSSLEnabled = false;
        sslConfigFilePath = null;
        localAddress = null;
        nlDeathDetect = false;
        overrideNLPort = -1;

        /* Map of RegionName to ClassLoader instance. Per region */
        loaderMap = new HashMap();

        flags = 0;

    }

    /** Initialize cache */
    public static void init(CacheAttributes cAttr)
        throws CacheException, IOException, InterruptedException,
        NetworkException {
        // Holding bootlock stops a concurrent close or second init from interleaving with
        // start-up; a call after a successful init returns at once.
        synchronized (bootlock) {

            if ((flags & CACHE_READY) != 0) {
                return;
            }

            // A null argument means default attributes. The chosen object is kept in the static
            // cAttr that every later call reads.
            if (cAttr == null) {
                CacheInternal.cAttr = new CacheAttributes();
            } else {
                CacheInternal.cAttr = cAttr;
            }

            // Runs first so the EXP_ messages exist before any exception below is built.
            initExceptionLocale();
            distributed = CacheInternal.cAttr.distribute;
            objectMax = CacheInternal.cAttr.maxObjects;
            // The configured size is in megabytes; for example maxSize 10 gives 10*1024*1024 =
            // 10485760 bytes.
            cacheMaxSize =(long) CacheInternal. cAttr.maxSize
                *1024*1024;    // deal with MBytes

            // Converts the percentage to a fraction and the intervals from seconds to
            // milliseconds. Death detection waits ten ping intervals, so a 60-second ping gives
            // 600000 ms.
            capacityBuffer =
                      (float)(CacheInternal.cAttr.capacityBuffer * 0.01);
            intvllen = CacheInternal.cAttr.cleanInterval*1000;   //to milliseconds
            pingInterval = CacheInternal.cAttr.pingInterval*1000;
            detectInterval = pingInterval*10;
            cacheHostName = CacheInternal.cAttr.cacheName;
            transport = CacheInternal.cAttr.transport;
            isSSLEnabled = CacheInternal.cAttr.isSSLEnabled;
            sslConfigFilePath = CacheInternal.cAttr.sslConfigFilePath;
            localAddress = CacheInternal.cAttr.getLocalAddress();
            nlDeathDetect = CacheInternal.cAttr.isNodeListenerDeathDetectable();
            overrideNLPort = CacheInternal.cAttr.getOverrideNodeListenerPort();

            if (!CacheInternal.cAttr.autoInit) {
                flags |= CACHE_NOAUTOINIT;
            }

            // Water marks as fractions of a limit. A buffer of 10 gives 0.1, so highWater = 1 -
            // 0.1 + 0.03 = 0.93 and lowWater = 0.87. A buffer of 2 gives 0.02, which is below the
            // margin, so highWater = 1 and lowWater = 0.96.
            if (capacityBuffer < WATERMARGIN) {
                highWater = 1f;
                lowWater = 1f - 2*capacityBuffer;
            } else {
                highWater = 1f - capacityBuffer + WATERMARGIN;
                lowWater = 1f - capacityBuffer - WATERMARGIN;
            }

            try {

                // initialize CacheLog
                Exception e = null;
                // The configured logger class is loaded by name. If that fails, the exception is
                // kept, the default logger takes over, and the failure is logged below once
                // logging works.
                try {
                    logger = (CacheLogger)
                    Class.forName(CacheInternal.cAttr.logger).newInstance();
                } catch (Exception ex) {
                    e = ex;
                    logger = (CacheLogger)
                    Class.forName("oracle.ias.cache.DefaultCacheLogger").
                        newInstance();
                }

                // default_logger is always a DefaultCacheLogger: either the main logger itself, or
                // a second instance set up with the same file and severity. This lets trace and
                // dump write even when a custom logger is in use.
                if (logger instanceof DefaultCacheLogger) {
                    default_logger = logger;
                } else {
                    default_logger = (CacheLogger)
                    Class.forName("oracle.ias.cache.DefaultCacheLogger").
                        newInstance();

                    try {
                        default_logger.init(CacheInternal.cAttr.logFileName,
                                            CacheInternal.cAttr.logSeverity);
                        if (shouldLog(CacheLogger.TRACE)) {
                            default_logger.log(MEM +
                            "Logger:" + logger.getClass().getName());
                        }
                    } catch (CacheException ex) {
                        System.err.println(ex);
                    }
                }

                try {
                    logger.init(CacheInternal.cAttr.logFileName,
                                CacheInternal.cAttr.logSeverity);

                    // The failed logger load is reported only when TRACE is enabled.
                    if ((shouldLog(CacheLogger.TRACE) && (e != null))) {
                        logger.log("Warning!!!");
                        logger.log("logger class: "+CacheInternal.cAttr.logger,
                        e);
                    }
                } catch (CacheException ex) {
                    System.err.println(e);
                    System.err.println(ex);
                }

                if (shouldLog(CacheLogger.TRACE) ) {
                    logger.log(MEM + "Initializing...");
                }

                if (shouldLog(CacheLogger.INFO)) {
                    logger.log(MEM + "Using CacheAttributes:\n"+CacheInternal.cAttr);
                }

                // With no policy class configured, DefaultPolicy decides evictions; otherwise the
                // named class is created by reflection.
                if (CacheInternal.cAttr.capacityPolicy == null) {
                    capacityPolicy = new DefaultPolicy();
                } else {
                    capacityPolicy = (CapacityPolicy)
                        Class.forName(CacheInternal.cAttr.capacityPolicy)
                        .newInstance();
                }
                aggStatus = new AggregateStatus ();

                curObjCnt = 0;
                curCacheSize = 0;
                regionNumber = 0;

                // The buffer is twice the average object size. For 10 MB and 1000 objects,
                // 10485760 / 1000 = 10485, doubled to 20970 bytes.
                if (cacheMaxSize > 0 && objectMax > 0) {
                    streamBufSize =
                        2*(int)(cacheMaxSize/objectMax);
                } else {
                    streamBufSize = STREAMBUFDEFAULT;
                }

                // Set before the rest of start-up. Any later failure reaches the catch below, and
                // close() cleans up only when this bit is set.
                flags |= CACHE_READY;

                interval = System.currentTimeMillis();
                asyncTaskQ = TaskQ.getInstance();
                ttlQ = new TimeQ();

                final int maxWaits = 20;
                int waited;

                // Interrupts the threads of any previous pool, then waits up to 20 times 3 seconds
                // for them to end before a new pool is built.
                ThreadPool.interrupt();
                for (waited = 0; waited < maxWaits &&
                        ThreadPool.isAlive(); waited++) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex) {}
                }

                CacheHandleQ.reset();
                // Disk setup must come before the network setup below, because makeDiskPath sets
                // diskUid and diskUid becomes the group tag.
                if (CacheInternal.cAttr.diskPath != null) {
                    rootDiskPath = CacheInternal.cAttr.diskPath.replace
                            ('/', File.separatorChar);
                    makeDiskPath(rootDiskPath);
                    diskMaxSize = (long) CacheInternal.cAttr.diskSize * 1024 *
                                      1024;
                    // The lock is exclusive for a private cache. Distributed caches share the root
                    // and also lock the global size file.
                    lock = new FileLock(rootDiskPath, (!distributed)); //exclusive lock
                    if (distributed) {
                        diskSizeFileLock = new FileLock(globalDiskPath, false);
                        invalidationList = new Vector(10);
                        isDiskLeader = false;
                    }
                }

                // One Bucket per slot; objects are found through hashName(name) % HASHSIZE.
                hashtab = new Bucket[HASHSIZE];
                for(int i=0; i<HASHSIZE; i++) {
                    hashtab[i] = new Bucket(i);
                }

                nextbuck = 0;

                //peer member count
                int peerCount = 0;

                // initialize network for distributed cache
                if (distributed) {
                    respQ = new ResponseQ();

                    addrList = CacheInternal.cAttr.getAddrList();

                    GroupConfig groupConfig = new GroupConfig();

                    groupConfig.setListenerList(addrList);
                    groupConfig.setTag(diskUid);

                    groupConfig.setCacheName(CacheInternal.cAttr.cacheName);

                    groupConfig.setMulticastAddress(CacheInternal.cAttr.
                        getMulticastAddress());

                    groupConfig.setMulticastPort(
                        CacheInternal.cAttr.getMulticastPort());

                    groupConfig.setMulticastInterval(CacheInternal.cAttr.
                        getMulticastInterval());

                    groupConfig.setMulticast(CacheInternal.cAttr.isMulticast());

                    groupConfig.setMulticastTTL(CacheInternal.cAttr.
                        getMulticastTTL());

                    groupConfig.setResolutionTimeout(CacheInternal.cAttr.
                        getResolutionInterval());

                    groupConfig.enablePriorityOrder(
                        CacheInternal.cAttr.isPriorityOrderEnabled());

                    groupConfig.setLowerPortBoundry(CacheInternal.cAttr.
                        getLowerPortBoundry());

                    groupConfig.setUpperPortBoundry(CacheInternal.cAttr.
                        getUpperPortBoundry());
                    // An explicit local address takes priority; otherwise one is chosen from the
                    // listener address list.
                    if ( localAddress != null )  {
                     groupConfig.setLocalAddress( localAddress );
                    } else {
                        groupConfig.setLocalAddress(Net.getOriginalListenerName(
                            addrList));
                    }
                    groupConfig.setNLDeathDetected(nlDeathDetect);
                    if ( overrideNLPort != GroupConfig.NOTOVERRIDE_PORT ) {
                        groupConfig.setOverrideNLPort(overrideNLPort);
                    }

                    if (workingDir != null) {
                        groupConfig.setWorkingDir(workingDir);
                    }

                    int mode = 0;

                    // TCP and HTTP each select a stream mode; any other transport leaves mode at
                    // 0.
                    switch (transport) {
                        case CacheAttributes.TCP:
                            mode = GroupConfig.MODE_OBJSTREAM;
                            break;
                        case CacheAttributes.HTTP:
                            mode = GroupConfig.MODE_HTTPSTREAM;
                            break;
                        default :
                    }

                    groupConfig.setMode(mode);
                    cacheId = Net.init( groupConfig, isSSLEnabled,
                                sslConfigFilePath);
                    cacheAddress = Net.getLocalAddress();
                    flags |= CACHE_ONNET;
                    View v = Net.getView();
                    if ( v != null ) {
                        // The peer count feeds the pool's upper bound below; for example, 15
                        // members raise it from TP_MAX to 15.
                        peerCount = v.size();
                    }
                }

                // The default region is defined through a borrowed handle, and the handle is
                // returned to the queue afterwards.
                CacheHandle handle = CacheHandleQ.getHandle();

                // define default region
                String defaultRegion = CacheAccess.getDefRegionName();
                handle.locateGroup(defaultRegion, defaultRegion, null);

                handle.setRegionNumber();
                CacheHandleQ.releaseHandle(handle);

                ThreadPool.init(TP_MIN, Math.max(TP_MAX, peerCount),
                                asyncTaskQ);
                if (CacheInternal.cAttr.diskPath != null) {
                    // Stale file locks are cleared only when the cache is distributed and
                    // setDiskLeader names this process leader. Then the timestamp is written and
                    // each bucket reloads from disk. The null old view is never read, because
                    // isDiskLeader was reset to false above.
                    if (!distributed || !setDiskLeader(null, Net.getView())) {
                    } else {
                        cleanLock();
                    }
                    writeOurTimeStamp(distributed);
                    for(int i=0; i<HASHSIZE; i++) {
                        hashtab[i].initFromDisk();
                    }
                }

                // create and start cache cleaner thread
                cleanerThr = new CacheCleaner();
                // The cleaner thread starts last, once the tables, disk and network exist.
                cleanerThr.start();

                if ((logger != null) && (shouldLog(CacheLogger.TRACE)) ) {
                    default_logger.log(MEM + "Cache is initialized.");
                }

            } catch (Exception ex) {
                // clean up
                close();
                // close() undoes whatever part of start-up ran; the cause is then logged once and
                // rethrown as a CacheException.
                throw exceptionHandler(ex);
            }
        }
    }


    /**
     * @param declaration  declarative configuration XML document.
     * @exception  CacheException  For any error of under cacheExceptions
     */

    static void declarativeConfig(String declaration) throws CacheException {
        if (declaration == null) {
            return;
        }
    }

    /**
     * Starts the cache from a configuration name. A name ending in xml is parsed by Configurator,
     * whose declarable objects are defined after init; any other name goes to
     * CacheAttributes.readConfig. A read failure is only logged, and init proceeds with whatever
     * attributes were read.
     */
    static void open(String configName) throws CacheException {

        boolean isFile = false; //XML file

        int xmlIndex;
        // If the cache is already running, nothing is read or defined.
        if ((flags & CACHE_READY) != 0) {
            return;
        }

        if (configName != null) {
            xmlIndex = configName.lastIndexOf("xml");
            // The name must end in xml after at least one other character. For cache.xml the index
            // is 6, which equals 9 - 3; a bare xml has index 0 and is not treated as a file.
            if (xmlIndex > 0 && xmlIndex == configName.length()-3) {
                isFile = true;
            }
        }

        try {
            CacheAttributes ca = new CacheAttributes();
            Configurator cfg = null;
            try {
                if (isFile) {
                    cfg = new Configurator(configName);
                    ca = cfg.getCacheAttributes();
                } else {
                    ca.readConfig(configName, false);
                }
            } catch (CacheException e) {
                exceptionLog(MEM, e);
            } catch (IOException e) {
                exceptionLog(MEM, e);
            }

            init(ca); //proceed cache initialization
            if (cfg != null) {
                cfg.defineDeclarable();
            }
        } catch (Exception ex) {
            throw exceptionHandler(ex);
        }
    }

    /**
     * This method initializes the exceptions message translations.
     * It fetches the messages based on local language.
     * If the bundle for that language is missing, the English
     * bundle is used.
     *
     * @return ResourceBundle Object
     */
    public static ResourceBundle initExceptionLocale(){
        ResourceBundle messages=null;

        // Only the language picks the bundle, and the country is ignored; en is used when the
        // property is absent.
        String cacheLanguage = System.getProperty("user.language");
        if (cacheLanguage == null)
                cacheLanguage = "en";

        Locale currentLocale = new Locale(cacheLanguage, "");
        try {
                messages = ResourceBundle.getBundle(RESOURCES, currentLocale);
        }catch(MissingResourceException ex){
              try{
                 messages = ResourceBundle.getBundle(RESOURCES, new Locale("en", ""));
              }catch(MissingResourceException miss_ex){
             }
        }
        // getString throws MissingResourceException for any key the bundle lacks, so the bundle
        // must define every key below.
        EXP_LOAD=messages.getString("EXPLOAD");
        EXP_VERIFY=messages.getString("EXPVERIFY");
        EXP_INTERNAL=messages.getString("EXPINTERNAL");
        EXP_DISKCACHE=messages.getString("EXPDISKCACHE");
        EXP_DISKLOCK=messages.getString("EXPDISKLOCK");
        EXP_DISKMDFILE=messages.getString("EXPDISKMDFILE");
        EXP_BADID=messages.getString("EXPBADID");
        EXP_BADHANDLE=messages.getString("EXPBADHANDLE");
        EXP_INVALID=messages.getString("EXPINVALID");
        EXP_NEGATIVE=messages.getString("EXPNEGATIVE");
        EXP_NEGREFCNT=messages.getString("EXPNEGREFCNT");
        EXP_GRPLOOP=messages.getString("EXPGRPLOOP");
        EXP_NOLOAD=messages.getString("EXPNOLOAD");
        EXP_CONWAIT=messages.getString("EXPCONWAIT");
        EXP_NOTIMPEVENT=messages.getString("EXPNOTIMPEVENT");
        EXP_INVALID_SSLCONF=messages.getString("EXP_INVALID_SSLCONF");
        EXP_FULL=messages.getString("EXPFULL");
        EXP_RFULL=messages.getString("EXPRFULL");
        EXP_NA=messages.getString("EXPNA");
        EXP_DISKNA=messages.getString("EXPDISKNA");
        EXP_PRIV=messages.getString("EXPPRIV");
        EXP_GUSE=messages.getString("EXPGUSE");
        EXP_INVALARG=messages.getString("EXPINVALARG");
        EXP_INVALGRP=messages.getString("EXPINVALGRP");
        EXP_INVALHDL=messages.getString("EXPINVALHDL");
        EXP_INVALOBJ=messages.getString("EXPINVALOBJ");
        EXP_LDCONFL=messages.getString("EXPLDCONFL");
        EXP_NETOFF=messages.getString("EXPNETOFF");
        EXP_NOTPOOL=messages.getString("EXPNOTPOOL");
        EXP_POOLEMPTY=messages.getString("EXPPOOLEMPTY");
        EXP_NORETROBJ=messages.getString("EXPNORETROBJ");
        EXP_NOIMPL=messages.getString("EXPNOIMPL");
        EXP_NULLOBJ=messages.getString("EXPNULLOBJ");
        EXP_NULLOBJNAM=messages.getString("EXPNULLOBJNAM");
        EXP_OBJEXISTS=messages.getString("EXPOBJEXISTS");
        EXP_OBJNFOUND=messages.getString("EXPOBJNFOUND");
        EXP_OBJNOSYNC=messages.getString("EXPOBJNOSYNC");
        EXP_NOREGION=messages.getString("EXPNOREGION");
        EXP_NOGROUP=messages.getString("EXPNOGROUP");
        EXP_RESPFAIL=messages.getString("EXPRESPFAIL");
        EXP_CANTCREATE=messages.getString("EXPCANTCREATE");
        EXP_BASEEXCEPT=messages.getString("EXPBASEEXCEPT");
        EXP_EXCEPTIONIN=messages.getString("EXPEXCEPTIONIN");
        EXP_ATTRSET=messages.getString("EXPATTRSET");
        EXP_INVALUPDATE=messages.getString("EXPINVALUPDATE");
        EXP_NOTOWNER=messages.getString("EXPNOTOWNER");
        EXP_SYNCDESTROYED=messages.getString("EXPSYNCDESTROYED");
        EXP_REDEFINELOCAL=messages.getString("EXPREDEFINELOCAL");
        EXP_REMCACHENFOUND=messages.getString("EXPREMCACHENFOUND");
        return messages;

    }

    /**
     * Creates the disk layout: a root directory, a global directory with an info file when
     * distributed, and a new local directory with a working subdirectory and an info file. It sets
     * rootDiskPath, globalDiskPath, diskUid, diskPath, workingDir and pfHdl, and throws
     * CacheException when a directory cannot be created or used.
     */
    private static void makeDiskPath(String path) throws CacheException {
        File pathFile = new File(path);
        File f = null;
        String parent = pathFile.getParent();
        if (parent!=null) {
            f = new File(parent);
        }

        if (!pathFile.exists()) {
            // A missing path is created only if its parent is writable; an existing path must be a
            // writable directory.
            if ((f != null && !f.canWrite()) || (!pathFile.mkdir())) {
                throw new CacheException(EXP_CANTCREATE+path,
                        new SecurityException(
                                EXP_CANTCREATE+path));
            }
        } else if ((!pathFile.isDirectory()) || (!pathFile.canWrite())) {
            throw new CacheException(EXP_CANTCREATE+path,
                    new SecurityException(
                            EXP_CANTCREATE+path));
        }

        // use a diskCache subdirectory unless the path already holds a global diskcache
        pathFile = new File(path+File.separator+GLOBAL_DISK_PATH);
        // If path/global already exists, path itself is the root and rootDiskPath keeps the value
        // init gave it.
        if (!pathFile.exists()) {
            rootDiskPath = path+File.separator+DISKROOT;
            pathFile = new File(rootDiskPath);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            } else if ((!pathFile.isDirectory()) || (!pathFile.canWrite())) {
                throw new CacheException(EXP_CANTCREATE+rootDiskPath,
                        new SecurityException(EXP_CANTCREATE+rootDiskPath));
            }
        }

        // create global diskcache
        if (distributed) {
            globalDiskPath = rootDiskPath+File.separator+GLOBAL_DISK_PATH;
            pathFile = new File(globalDiskPath);
            // A new global info file holds a size of 0 as a long, followed by the bytes of a fresh
            // uid. Either a new directory or a missing info file means the diskcache is new.
            if (pathFile.mkdir() || !(new File(pathFile, INFO_FILE).exists())) {
                //creating a new distributed diskcache

                try {
                    RandomAccessFile infoHdl =  new RandomAccessFile(globalDiskPath+File.separator+
                        INFO_FILE, "rw");
                    try {
                        infoHdl.writeLong(0);
                        diskUid = createUid();
                        infoHdl.write(diskUid);
                    } finally {
                        infoHdl.close();
                    }
                } catch (IOException ex) {
                    throw exceptionHandler(ex);
                }
            } else { //diskcache is existing
                // Another process may still be writing the info file, so reading is retried up to
                // 10 times, 10 ms apart. The uid is every byte after the 8-byte size.
                int retry = 10;
                int i;
                for (i = 0; i < retry; i++) {
                    try {
                        RandomAccessFile infoHdl =  new RandomAccessFile(globalDiskPath+File.separator+
                            INFO_FILE, "r");
                        try {
                            globalDiskSize = infoHdl.readLong();
                            diskUid = new byte[(int)infoHdl.length()-8];
                            infoHdl.read(diskUid);
                        } finally {
                            infoHdl.close();
                        }
                        break;
                    } catch (IOException ex) { //incomplete disk file
                    }

                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }
                if (i == retry) {
                    throw new CacheException(MEM +
                    "failed to read global diskcache info file");
                }
            }
        }

        //create local diskcache
        Random generator = new Random(System.currentTimeMillis());
        int i;
        int max = 2000;    //random retry count
        // Each local directory gets a random nonnegative integer as its name. mkdir fails when the
        // name is taken, so up to 2000 names are tried.
        for (i = 0; i < max; i++) {
            diskPath = rootDiskPath+File.separator+
	            (generator.nextInt() & 0x7fffffff);
            if ((new File(diskPath)).mkdir()) {
                break;
            }
        }
        if (i == max) {
            throw new CacheException(MEM + "can not create local diskcache");
        }
        if (shouldLog(CacheLogger.TRACE)) {
            logger.log(MEM + "local diskPath= "+diskPath);
        }

        workingDir = diskPath + File.separator + WORKING_PATH;
        File file = new File(workingDir);
        if (!file.exists()) {
            file.mkdir();
        }

        // The local info file starts with a size of 0; writeOurTimeStamp then fills in the uid and
        // time at offsets 8 and 16.
        try {
            pfHdl = new RandomAccessFile(diskPath+File.separator+
                INFO_FILE, "rw");
            pfHdl.writeLong(0);
            localDiskSize = 0;
        } catch (IOException ex) {
            throw exceptionHandler(ex);
        }

        writeOurTimeStamp(false);
    }


    /**
     * Builds the id from the local host address bytes turned into a String, followed by the text
     * of a java.rmi UID, then encodes the result with the platform charset.
     */
    private static byte[] createUid() throws CacheException {
        try {
            UID uid = new UID();
            String suffix = uid.toString();
            InetAddress ia = InetAddress.getLocalHost();
            byte[] address = ia.getAddress();
            return (new String(address)+suffix).getBytes();
        } catch (Exception ex) {
            throw exceptionHandler(ex);
        }
    }

    /** get cache attributes */
    static CacheAttributes getAttributes()
        throws CacheNotAvailableException {
        // This getter and the ones below throw CacheNotAvailableException until init has set
        // CACHE_READY.
        if ((flags & CACHE_READY) == 0) {
            throw new CacheNotAvailableException(EXP_NA);
        }

        return cAttr;
    }

    /** get current object count */
    static int getObjectCount()
        throws CacheNotAvailableException {
        if ((flags & CACHE_READY) == 0) {
            throw new CacheNotAvailableException(EXP_NA);
        }

        return curObjCnt;
    }

    /** get current cache sizes (in bytes) */
    static long getCacheSize()
        throws CacheNotAvailableException{
        if ((flags & CACHE_READY) == 0) {
            throw new CacheNotAvailableException(EXP_NA);
        }

        return curCacheSize;
    }

    /* get the size of local diskcache in Mbytes*/
    static long getLocalDiskCacheSize()
        throws CacheNotAvailableException {
        if ((flags & CACHE_READY) == 0) {
            throw new CacheNotAvailableException(EXP_NA);
        }

        // Rounds to the nearest megabyte: 1572864 bytes is 1.5 MB, and adding 0.5 gives 2.
        return (long)(localDiskSize/1048576.0+0.5);
    }

    /* get the size of global diskcache in Mbytes*/
    static long getDistributedDiskCacheSize()
        throws CacheNotAvailableException {
        if ((flags & CACHE_READY) == 0) {
            throw new CacheNotAvailableException(EXP_NA);
        }
        return (long)(globalDiskSize/1048576.0+0.5);
    }

    /** reset cache attributes */
    static void resetAttributes(CacheAttributes newAttr)
        throws CacheNotAvailableException {

        // Only fields whose Set flag is true are applied. schedule records whether the time queue
        // must be woken, either because a new limit is already above its high-water mark or
        // because the clean interval changed.
        boolean schedule = false;

        if ((flags & CACHE_READY) == 0) {
            throw new CacheNotAvailableException(EXP_NA);
        }

        // The marks are recomputed as in init, and the limit checks later in this call use the new
        // highWater.
        if (newAttr.capacityBufferSet) {
            capacityBuffer = (float)(newAttr.capacityBuffer * 0.01);
            if (capacityBuffer < WATERMARGIN) {
                highWater = 1f;
                lowWater = 1f - 2*capacityBuffer;
            } else {
                highWater = 1f - capacityBuffer + WATERMARGIN;
                lowWater = 1f - capacityBuffer - WATERMARGIN;
            }
        }

        if (newAttr.maxObjectsSet) {
            objectMax = newAttr.maxObjects;
            cAttr.maxObjects = newAttr.maxObjects;
            if (curObjCnt > (int)(objectMax*highWater)) {
                schedule = true;
            }
        }

        if (newAttr.maxSizeSet) {
            cacheMaxSize = (long) newAttr.maxSize * 1024 * 1024;
            cAttr.maxSize = newAttr.maxSize;
            if (curCacheSize > (int)(cacheMaxSize*highWater)) {
                schedule = true;
            }
        }

        if (newAttr.diskSizeSet) {
            diskMaxSize  = (long) newAttr.diskSize * 1024 *
                1024;
            cAttr.diskSize = newAttr.diskSize;

            // For example, 100 MB at 0.93 gives 97517568 bytes; if either disk size is above that,
            // cleaning is scheduled.
            long hw = (long)(diskMaxSize*highWater + 0.5);
            if (localDiskSize > hw || globalDiskSize > hw) {
                schedule = true;
            }
        }

        if (newAttr.logSeveritySet) {
            cAttr.logSeverity = newAttr.logSeverity;
            setSeverity(newAttr.logSeverity);
        }

        if (newAttr.cleanIntervalSet) {
            cAttr.cleanInterval = newAttr.cleanInterval;
            intvllen = newAttr.cleanInterval * 1000;
            schedule = true;
        }

        if (newAttr.nameSet) {
            cacheHostName = newAttr.cacheName;
        }

        // autoInit is stored inverted, as the CACHE_NOAUTOINIT bit.
        if (newAttr.autoInitSet) {
            if (newAttr.autoInit) {
                flags &= (~CACHE_NOAUTOINIT);
            } else {
                flags |= CACHE_NOAUTOINIT;
            }
        }

        if (schedule) {
            ttlQ.wakeup();
        }
    }

    /** cleans up, shutdowns threads and network */
    public static void close() {
        // Shuts down in a fixed order. Pending invalidations are freed while the network is still
        // open, and CACHE_READY is cleared. The cleaner gets TJ_TIMEOUT ms to end, the task queue
        // and pool stop, and the network closes. Only then are the disk directories removed.
        // Errors are logged, not thrown.
        synchronized (bootlock) {
            try {
                // If the cache is not running, close returns at once, so a second close does
                // nothing.
                if ((flags & CACHE_READY) == 0) {
                    return;
                }

                if (distributed && diskPath != null && invalidationList != null &&
                    invalidationList.size() != 0) {
                    freeDisk();
                }

                flags &= ~CACHE_READY;
                cacheInstance++;
                ttlQ.rest();

                if (ttlQ != null) {
                    ttlQ.wakeup();
                }

                if (cleanerThr != null) {
                    cleanerThr.join(TJ_TIMEOUT);
                }

                if (asyncTaskQ != null) {
                    asyncTaskQ.rest();
                    asyncTaskQ.wakeupAll();
                }

                ThreadPool.term();
                if (distributed) {
                    Net.close();
                }

                // The working directory is removed first; removeLocalCache then handles the rest
                // of diskPath and the info file.
                if (workingDir != null) {
                    File file = new File(workingDir);
                    removeAll(file);
                }

                if (diskPath != null) {
                    File fd = new File(diskPath);
                    removeLocalCache(fd);
                }

                if ((logger != null) && (shouldLog(CacheLogger.TRACE)) ) {
                    default_logger.log(MEM + "Cache is shutdown.");
                }
                if (logger != null) {
                    logger.flush();
                }
            } catch (Exception ex) {
                exceptionLog(MEM, ex);
            }
        }
    }

    /**
     * List Cache Regions
     *
     * @return Hastable which contain all the regionNames as key and value. <p>
     * User can find the region object by regionName.
     */
    static Hashtable listCacheRegions() {
        // Collects each distinct region name from all listed objects; each name is both key and
        // value.
        Hashtable storeEleHash = new Hashtable();
        Enumeration eleList = listCacheObjects();

        while(eleList.hasMoreElements()) {
            CacheObjectInfo coinfo = (CacheObjectInfo)eleList.nextElement();
            if (!storeEleHash.containsKey(coinfo.region)) {
                storeEleHash.put(coinfo.region, coinfo.region);
            }
        }

        return storeEleHash;
    }

    /* invalidate all the regions in all the caches*/
    public static void globalInvalidate(boolean keepDisk) throws IOException,
        CacheException, InterruptedException {

        // In a distributed cache with keepDisk set, peers are told through an atomic FLUSH
        // broadcast. Then every local region is invalidated through one borrowed handle, which is
        // returned even on failure.
        CacheHandle ch = CacheHandleQ.getHandle();

        try {
            if (keepDisk && distributed) {
                Message m = new Message("invalidate", null, null, 0, false);
                Net.broadcast(new Task(Task.FLUSH, m), ch, Channel.ATOMIC);
            }

            Enumeration en = listCacheRegions().keys();
            while (en.hasMoreElements()) {
                String rname = (String) en.nextElement();
                ch.invalidate(rname, rname, true);
            }
        } finally {
            CacheHandleQ.releaseHandle(ch);
        }
        // Runs after the handle is released. Clearing with false here contrasts with true in
        // globalDestroy.
        for(int i = 0; i< HASHSIZE; i++) {
            hashtab[i].clearBucket(false);
        }
        System.gc();
    }

    /* destroy all the regions in all the caches*/
    public static void globalDestroy(boolean keepDisk) throws IOException,
        CacheException, InterruptedException  {
        // Follows globalInvalidate's sequence but destroys: it broadcasts a destroy FLUSH,
        // destroys each region, and then clears buckets with true.
        CacheHandle ch = CacheHandleQ.getHandle();

        try {
            if (keepDisk && distributed) {
                Message m = new Message("destroy", null, null, 0, false);
                Net.broadcast(new Task(Task.FLUSH, m), ch, Channel.ATOMIC);
            }

            Enumeration en = listCacheRegions().keys();

            while (en.hasMoreElements()) {
                String rname = (String) en.nextElement();
                ch.destroy(rname, rname, true);
            }
        } finally {
            CacheHandleQ.releaseHandle(ch);
        }
        for(int i = 0; i< HASHSIZE; i++) {
            hashtab[i].clearBucket(true);
        }
        System.gc();
    }

    /**
     * check if the static time interval has passed
     */
    static boolean newInterval() {
        // Returns true at most once per intvllen ms, and starts the next interval when it does.
        // With 60000 ms, calls at 30 s and 59 s return false, and a call at 61 s returns true.
        long curt = System.currentTimeMillis();

        if (curt - interval < intvllen) {
            return false;
        } else {
            interval = curt;
            return true;
        }
    }

    /**
     * select bucket to seek after
     *
     * @return next bucket
     */
    static synchronized int getNextBucket() {
        // spread search bucket
        int b = nextbuck;
        // Round robin over 0 to 522; after 522 comes 0, so successive cleaning passes start from
        // different buckets.
        nextbuck = ++nextbuck % HASHSIZE;
        return b;
    }

    /** get unique region number in this cache*/
    static synchronized int getRegionNumber() {
        // Pre-increment makes the first number 1, since init resets regionNumber to 0.
        return ++regionNumber;
    }

    static int getFlags() {
        return flags;
    }

    static int hashName(Object key) throws NullObjectNameException {
        if(key == null) {
            throw new NullObjectNameException(EXP_NULLOBJNAM);
        }
        // Clearing the sign bit keeps the result nonnegative for % HASHSIZE; a hashCode of -1
        // becomes 2147483647.
        return key.hashCode() & 0x7fffffff;//positive number
    }

    public static String getVersion() {
        try {
            // Before init no attributes are stored, so a fresh default CacheAttributes supplies
            // the version. If that throws a CacheException, its message is returned instead.
            if (cAttr == null) {
                return new CacheAttributes().version;
            } else {
                return cAttr.version;
            }
        } catch (CacheException ce) {
            return ce.getLocalizedMessage();
        }
    }

    // map the attribute flag bits to internal object state bits
    static long setFlags(Attributes attrs) {
        // Maps each Attributes flag bit to its OBJECT_ state bit; an input of zero gives zero.
        long flags = 0;

        if (attrs.flags != 0) {

            if((attrs.flags & Attributes.DISTRIBUTE) !=0) {
                flags |= OBJECT_DISTRIBUTE;
            }

            if((attrs.flags & Attributes.REPLY) !=0) {
                flags |= OBJECT_REPLY;
            }

            // SYNCHRONIZE takes precedence over SYNCHRONIZE_DEFAULT when both are set.
            if ((attrs.flags & Attributes.SYNCHRONIZE) !=0) {
                flags |= OBJECT_SYNCUP;
            } else if ((attrs.flags & Attributes.SYNCHRONIZE_DEFAULT) !=0) {
                flags |= OBJECT_SYNCDEF;
            }

            if((attrs.flags & Attributes.SPOOL) !=0) {
                flags |= OBJECT_DISKABLE;
            }

            if((attrs.flags & Attributes.GROUP_TTL_DESTROY) !=0) {
                flags |= OBJECT_TTLDESTROY;
            }

            if((attrs.flags & Attributes.ORIGINAL) != 0) {
                flags |= OBJECT_ORIGINAL;
            }

            if((attrs.flags & Attributes.DISABLED) != 0) {
                flags |= OBJECT_DISABLED;
            }

            if((attrs.flags & Attributes.ALLOWNULL) != 0) {
                flags |= OBJECT_ALLOWNULL;
            }

            if((attrs.flags & Attributes.MEASURE) != 0) {
                flags |= OBJECT_MEASURESIZE;
            }
        }

        return flags;
    }

    /** increment current cache item and cache size if the object was not counted*/
    static boolean incrCurCnt(Mdslot memDir) {
        // Calls incrCnt up to six times, with five 100 ms sleeps between calls (i goes 4, 3, 2, 1,
        // 0, then -1 returns false). About half a second passes before it gives up. Interrupts
        // during a sleep are ignored.
        int i = 5;
        while (!incrCnt(memDir)) {
            if(--i < 0) {
                return false;
            }

            try {
                Thread.sleep(100);
            } catch(InterruptedException ie) {
            }
        }

        return true;
    }

    private static synchronized boolean incrCnt(Mdslot memDir) {
        //already counted, do not count again
        if(memDir.wasCounted && (memDir.state & OBJECT_MEASURESIZE) == 0) {
            return true;
        }

        // Above the high-water mark the time queue is woken, but the object is still admitted
        // while it stays under the hard limit.
        if ((objectMax > 0 && curObjCnt > (int)(objectMax*highWater)) ||
            (curCacheSize > (int)(cacheMaxSize*highWater))) {
            ttlQ.wakeup();
        }

        // Both limits are hard caps. A limit of 0 means there is no such limit.
        if ((objectMax <= 0 || curObjCnt < objectMax) &&
            (cacheMaxSize <= 0 || curCacheSize < cacheMaxSize)){
            // wasCounted lets decCurCnt subtract this size once.
            curObjCnt++;
            curCacheSize += memDir.objStatus.size;

            memDir.wasCounted = true;
            return true;
        }

        return false;
    }

    /** decrement current cache item */
    static synchronized void decCurCnt(Mdslot memDir) {
        // Uncounted slots are skipped, so a repeated call does not subtract twice.
        if(memDir.wasCounted) {
            curObjCnt--;
            curCacheSize -= memDir.objStatus.size;
            memDir.wasCounted = false;
        }
    }

    /**
     * Runs one cleaning round. It expires TTLs in every bucket, evicts from memory when above a
     * high-water mark, trims the disk if one is configured, and optionally recomputes statistics.
     */
    static void cleanCache(boolean updateStats) {
        // High-water thresholds rounded to the nearest unit; 1000 objects at 0.93 gives 930.
        int objh  = (int)(objectMax*highWater + 0.5);
        int sizeh  = (int)(cacheMaxSize*highWater + 0.5);

        for(int i = 0; i < HASHSIZE; i++) {
            hashtab[i].cleanTtl();
        }

        if ((objectMax > 0 && curObjCnt > objh)||(curCacheSize > sizeh)) {
            cleanMemoryCache();
        }

        if (diskPath != null) {
            cleanDiskCache();
        }

        if(updateStats) {
            // pass stays -1 when another thread is already updating statistics. In that case
            // buckets only reset their maps, and no new statistics are published.
            int pass = -1;

            synchronized(aggStatus) {
                if (!updatingStats) {
                    updatingStats = true;
                    pass= aggStatus.pass;
                    pass++;
                } 

            }

            for(int i = 0; i < HASHSIZE; i++) {
                Bucket bt = hashtab[i];
                // search for expired
                if (pass >= 0) {
                    bt.aggStats(pass);
                }
                bt.resetmaps();
            }

            if(pass >= 0) {
                //update statistics
                aggStatus.newStats.clone(aggStatus);
                aggStatus.pass = pass;
                aggStatus.newStats.reset();

                synchronized(aggStatus){
                    updatingStats = false;
                    aggStatus.notifyAll();
                }
            }
        }
    }

    /**
     * If a pass is already running, this waits for it to finish and returns without starting
     * another, so the caller gets that pass's results. Otherwise it aggregates every bucket under
     * the previous pass number plus one. An interrupt while waiting simply returns.
     */
    static void updateStats() {
        int pass = 0;
        int i;
        synchronized(aggStatus) {
            if (updatingStats) {
                try {
                while(updatingStats) {
                    aggStatus.wait();
                }
                } catch (InterruptedException ex) {
                }
                return;
            }

            updatingStats = true;
            pass= aggStatus.pass;
            pass++;
        }

        for(i = 0; i < HASHSIZE; i++) {
            Bucket bt = hashtab[i];
            bt.aggStats(pass);
        }

        //update statistics
        aggStatus.newStats.clone(aggStatus);
        aggStatus.pass = pass;
        aggStatus.newStats.reset();

        synchronized(aggStatus){
            updatingStats = false;
            aggStatus.notifyAll();
        }
    }

    /* evict objects in priority steps until the cache is below the low water mark; */
    /* the method can be simultaneously accessed by multiple threads*/
    static void cleanMemoryCache() {
        // Evicts in up to ten rising priority steps between the LOW and HIGH priorities. With LOW
        // 100 and HIGH 600, delta = ceil(500/10) = 50, and the threshold goes 150, 200, ... up to
        // 600. Each step visits buckets from getNextBucket and tells them how many objects and
        // bytes remain above the low-water targets. Eviction stops once both targets are met.
        long maxPriority = aggStatus.getPriority(AggregateStatus.HIGH);
        long minPriority = aggStatus.getPriority(AggregateStatus.LOW);
        int cnt = (int)(objectMax*lowWater+0.5);
        int size = (int)(cacheMaxSize*lowWater+0.5);

        // When HIGH is below LOW, both become Long.MAX_VALUE and delta is 0. A single step then
        // runs with the highest threshold before the break below.
        if(maxPriority < minPriority) {
            minPriority = Long.MAX_VALUE;
            maxPriority = Long.MAX_VALUE;
        }

        long delta = (long)Math.ceil((maxPriority - minPriority)/10.0);
        long curPr = minPriority;

        for(int i = 1; i<=10 && ((objectMax>0 && curObjCnt > cnt) || (cacheMaxSize>0 &&
            curCacheSize >size)); i++) {
            curPr += delta;
            // now discard db of free objects and all db of deleted objects
            for (int j = 0; j < HASHSIZE && ((objectMax>0 && curObjCnt > cnt) ||
              (cacheMaxSize>0 && curCacheSize > size)); j++) {
                // The excess over each target; a zero limit reports zero excess for that measure.
                int xCnt = (objectMax <= 0)? 0: (curObjCnt - cnt);
                long xCurSize = (cacheMaxSize == 0)? 0: curCacheSize - size;
                int b = getNextBucket();

                hashtab[b].clean(curPr, aggStatus, xCnt,
                    xCurSize);
            }

            if (curPr >= maxPriority) {
                break;
            }
        }
    }

    /* clean the disk if necessary*/
    static void cleanDiskCache() {
        // Runs under bootlock so it never overlaps init or close, and returns if the cache is no
        // longer ready. Local bucket directories are cleaned until both sizes reach the low-water
        // mark, and then pending invalidations are freed. The global directory is trimmed only
        // when its size is above the high-water mark.
        long lw = (long)(diskMaxSize*lowWater + 0.5);
        long hw = (long)(diskMaxSize*highWater + 0.5);

        synchronized(bootlock) {
            if ((flags & CACHE_READY) == 0) {
                return;
            }

            String[] list;

            list = (new File(diskPath)).list();

            if(list != null) {
                for(int i = 0; i < list.length && (globalDiskSize > lw ||
                    localDiskSize > lw); i++) {
                    String name = list[i];
                    // Entries other than the info file, the lock file and the working directory
                    // are bucket directories named by their index, which parseInt maps back to
                    // hashtab.
                    if ((!name.equals(INFO_FILE)) && (!name.equals("_lock_"))
                        && (!name.equals(WORKING_PATH))) {
                        hashtab[Integer.parseInt(name)].cleanLocalDisk();
                    }
                }
            }

            if (invalidationList != null && invalidationList.size() != 0) {
                freeDisk();
            }

            if (globalDiskSize > hw)
            {
                list = (new File(globalDiskPath)).list();
                if(list != null) {
                    for(int i = 0; i < list.length && globalDiskSize > lw;
                                i++) {
                        String name = list[i];
                        if (!name.equals(INFO_FILE) && (!name.equals("_lock_"))) {
                            hashtab[Integer.parseInt(name)].cleanGlobalDisk();
                        }
                    }
                }
            }
        }
    }

    /* clean all the objects that are not accessed for a long period of time*/
    static void cleanIdle() {

        for(int i = 0; i < HASHSIZE; i++) {
            hashtab[i].cleanIdle();
        }
    }

    // write current time to the diskcache file
    // for distributed diskcache, write Net timestamp
    static void writeOurTimeStamp(boolean dist) {
        // Writes the uid, then the timestamp, after the 8-byte size in the local info file. A
        // distributed cache stores its group uid and group time, which deathDetect checks with
        // Net.isAlive. A private cache stores uid -1 and the wall clock, which deathDetect
        // compares with detectInterval.
        long uid, ts;
        if (dist) {
            uid = Net.getUid();
            ts = Net.getTimeStamp();
        } else {
            uid = -1;
            ts = System.currentTimeMillis();
        }

        synchronized(pfHdl) {
            try {
                pfHdl.seek(8);
                pfHdl.writeLong(uid);
                pfHdl.writeLong(ts);
            } catch(IOException ex) {
                exceptionLog(MEM, ex);
            }
        }
    }

    /**
     * Scans the other local diskcache directories under the root and deletes those whose owner is
     * dead. In distributed mode it needs the deathDetect lock; a private cache skips the scan
     * while the root lock exists.
     */
    static void deathDetect() {

        if (distributed) {
            if (!lock.getLock("deathDetect", 1)) {
                return; // something else is happening
            }
        } else {
            if (lock.exists())
                return;    //something is going on
        }

        try {
            // detect death of other processes and fix disk
            File f = new File(rootDiskPath);
            boolean deleted;
            long now = System.currentTimeMillis();
            String[] list = f.list();
            for(int i = 0; i<list.length; i++) {
                // skip self and "global"
                if (diskPath.equals(rootDiskPath + File.separator + list[i]) ||
                    list[i].equals(GLOBAL_DISK_PATH) ||
                    list[i].equals("_lock_") ) {
                    continue;
                }
                //select local diskcache directories
                deleted = false;
                long uid;
                long t;
                f  = new File(rootDiskPath, list[i]);

                if(!f.isDirectory()) {
                    continue;
                }

                RandomAccessFile pf = null;
                long theSize = 0;
                uid = -1;
                File infoFile = new File(f, INFO_FILE);
                // If the info file exists, its size, uid and timestamp are read. If reading fails,
                // the uid becomes -1 and the file's modification time is used as the timestamp. If
                // there is no info file, the directory's time is used.
                if(infoFile.exists()) {
                    try {
                        pf = new RandomAccessFile(infoFile, "r");
                        // read size, uid and timestamp
                        theSize = pf.readLong();
                        uid = pf.readLong();
                        t = pf.readLong();
                    } catch(Exception ex) {
                        uid = -1;
                        exceptionLog(MEM, ex);
                        t  = infoFile.lastModified();
                    }
                } else {
                    t = f.lastModified();
                }

                if (shouldLog(CacheLogger.DEBUG)) {
                    logger.log(MEM + "detecting dir="+f+" t="+t+" uid="+uid+
                               " size="+theSize+" curtime="+now);
                }

                // A uid other than -1 means a distributed owner. If the group reports it dead, its
                // saved records (an int length, then a serialized DiskMessage) are read to end of
                // file into invalidationList. Any other read error ends the whole scan through the
                // outer catch. A uid of -1 is judged by age alone.
                if(uid != -1) {
                    if (distributed) {
                        if (!Net.isAlive(uid, t)) {
                            //need fix remote invalidations
                            try {
                                while (true) {
                                    int len = pf.readInt();
                                    byte[] buf = new byte[len];
                                    pf.read(buf);
                                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                                    ObjectInputStream ois = new ObjectInputStream(bais);
                                    DiskMessage dm = (DiskMessage) ois.readObject();
                                    invalidationList.addElement(dm);
                                }
                            } catch (EOFException ex) {
                                //read finished
                                if(shouldLog(CacheLogger.TRACE)) {
                                    logger.log(MEM + "detected a dead distributed cache "+f);
                                }
                                deleted=true;
                            }
                        }
                    }
                } else {
                    if(now - t > detectInterval) {
                        if(shouldLog(CacheLogger.TRACE)) {
                            logger.log(MEM + "detected a dead local cache "+f);
                        }
                        deleted=true;
                    }
                }

                if (pf != null) {
                    pf.close();
                }

                // When a directory is removed in distributed mode, its size is subtracted from the
                // global total.
                if(deleted) {
                    removeAll(f);
                    if (distributed) {
                        updateGlobalDiskSize(theSize, false);
                    }
                }
            }
        } catch (Exception ex) {
            exceptionLog(MEM, ex);
        } finally {
            if (distributed) {
                lock.releaseLock();
            }
        }
    }

    /**
     * Queues an invalidation for the slot's disk record. With persist set, the record is also
     * appended to the local info file, so deathDetect in another process can recover it if this
     * one dies.
     */
    static void addInvalidation(Mdslot s, boolean persist) {
        DiskMessage dm = new DiskMessage(s.name, s.qualifier,
        s.fileName, s.mdRecNum, s.instNum,
        true);
        if (persist) {
            saveInvalidation(dm);
        }
        invalidationList.addElement(dm);
    }

    private static void saveInvalidation(DiskMessage d) {
        synchronized(pfHdl) {
            try {
                // Each record is an int length followed by the serialized bytes, appended at the
                // end of the file; this is the layout deathDetect reads back.
                pfHdl.seek(pfHdl.length()); // move to the end
                ByteArrayOutputStream baos = new ByteArrayOutputStream(0);
                CacheObjectOutputStream oos = new CacheObjectOutputStream(baos);
                oos.writeObject(d);
                byte[] b = baos.toByteArray();
                pfHdl.writeInt(b.length);
                pfHdl.write(b);
            } catch (Exception ex) {
                exceptionLog(MEM, ex);
            }
        }
    }

    /**
     * Frees a disk slot only when no local object refers to it and no peer returns a result for
     * the DISKSEARCH broadcast. Freed entries are removed from the list, so i advances only past
     * entries that are kept. The bytes freed are then subtracted from the global disk size.
     */
    static void freeDisk() {
        synchronized(GLOBAL_DISK_PATH) {
            CacheHandle ch = null;
            try {
                ch = CacheHandleQ.getHandle();
                // free disk slots of pending invalidations no cache still uses
                long freedSpace = 0;
                int size = invalidationList.size();

                for (int i = 0; i < size; ) {
                    DiskMessage dm = (DiskMessage) invalidationList.elementAt(i);
                    DiskMessage msg = new DiskMessage (dm.name, dm.qualifier,
                        dm.fileName, dm.mdId, dm.instNum,
                        dm.respond);
                    int n = hashName(msg.name);
                    Bucket b = hashtab[n % HASHSIZE];
                    if (!(b.checkObjectRef(msg))) { //nobody 's using it
                        //Broadcast the invalidation message;
                        Task task = new Task(Task.DISKSEARCH, msg);
                        //Broadcast the  message and wait for at most 8 seconds
                        Net.broadcast(task, ch, Channel.ATOMIC);
                        // A slot is freed only if every peer answers within 8 seconds and none
                        // uses it. A timeout leaves the rest of the list for a later pass.
                        try {
                            ch.resp.waitFor(8000);
                        } catch (TimeoutException ex) {
                            ch.cancelAllResponse();
                            break;
                        }

                        if (ch.resp.retObj == null) {  //nobody else is using it
                            freedSpace += b.freeDiskSlot(dm.name, dm.fileName,
                                dm.mdId, dm.instNum+1);
                            invalidationList.removeElementAt(i);
                            size--;
                        } else { //somebody else is using it
                            i++;
                        }
                        ch.cancelAllResponse();
                    } else {
                        i++;
                    }
                }

                updateGlobalDiskSize(freedSpace, false);
            } catch (TimeoutException ex) {
            } catch (Exception ex) {
                exceptionLog(MEM, ex);
            } finally {
                try {
                    if (ch != null)
                        CacheHandleQ.releaseHandle(ch);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The disk leader is the first member of the new view whose tag equals diskUid, meaning the
     * first member that shares this global diskcache. Returns true when this process has just
     * become leader, or is still leader and the view did not grow by exactly one member. init
     * cleans stale locks on true.
     */
    static boolean setDiskLeader(View oldView, View newView) {
        Vector members = newView.getMembers();
        Address addr = null;
        int i, s;
        for (i = 0, s = members.size(); i < s; i++) {
            addr = (Address) members.elementAt(i);
            byte[] oid = (byte[]) addr.getTag();

            if (oid != null && arrayEquals(diskUid, oid)) {
                break;
            }
        }
        // With no matching member or an empty view, it logs a fatal message and returns false,
        // leaving isDiskLeader unchanged.
        if (i == s || s == 0) {
            logger.log(MEM + "FATAL: can't find the diskid in the view, size="+s);
            return false;
        }

        boolean isLeader;
        if (Net.getUid() == addr.getUid()) {
            isLeader = true;
            if(shouldLog(CacheLogger.TRACE)) {
                logger.log(MEM + "Became disk leader: uid="+Net.getUid());
            }
        } else {
            isLeader = false;
        }

        if (isLeader) {
            if (!isDiskLeader) {
                isDiskLeader = true;
                return true; // I am new disk leader
            }

            // oldView is read only here, once this process was already leader. Going from 4
            // members to 5 returns false; going from 4 to 3 returns true.
            if (s == (oldView.size()+1)) {
                return false; //only 1 new member found
            }
            return true;
        }

        isDiskLeader = false;
        return false; // leader is elsewhere
    }

    /**
     * Compares byte by byte; arrays of different lengths are never equal.
     */
    static boolean arrayEquals(byte[] a1, byte[] a2) {
        if (a1.length != a2.length)
            return false;

        int i;
        for (i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i])
                break;
        }

        if (i == a1.length)
            return true;
        return false;
    }

    /**
     * Clears locks on the root, on the global directory, and on each bucket directory inside it,
     * skipping the info and lock files.
     */
    static void cleanLock() {
        if (shouldLog(CacheLogger.TRACE)) {
            logger.log(MEM + "cleaning file lock");
        }
        FileLock.cleanLock(rootDiskPath);
        FileLock.cleanLock(globalDiskPath);
        // clean local disk locks
        File f = new File(globalDiskPath);
        String[] list = f.list();
        if (list != null) {
            for(int i = 0; i < list.length; i++) {
                String name = list[i];
                if ((!name.equals(INFO_FILE)) && (!name.equals("_lock_"))) {
                    FileLock.cleanLock(globalDiskPath+File.separator+name);
                }
            }
        }
    }

    /**
     * Removes the contents of this process's local diskcache. If anything survives or
     * invalidations are pending, the info file is rewritten with size 0, the timestamp and the
     * pending records, for a later deathDetect to handle. Otherwise the directory itself is
     * deleted. In a distributed cache the local size is then subtracted from the global total.
     */
    private static void removeLocalCache(File dir) {
        if(!dir.exists() || !dir.isDirectory()) {
            return;
        }

        try {
            pfHdl.close(); // close the file first. this is necessary for NT.
            String[] list = dir.list();
            int i;

            if(list != null) {
                for(i = 0; i < list.length; i++) {
                    File f = new File(dir, list[i]);
                    removeAll(f);
                }
            }

            list = dir.list();
            int size = 0;

            // size is set only when the list is non-empty; with a null or empty list it stays 0
            // and no records are written.
            if ((invalidationList != null &&
                    (size = invalidationList.size()) > 0) ||
                    list.length > 0) { //there are data directories left
                pfHdl = new RandomAccessFile(diskPath+File.separator+
                    INFO_FILE, "rw");
                pfHdl.writeLong(0);
                writeOurTimeStamp(distributed);
                if (invalidationList != null) {
                    for (i = 0; i < size; i++) {
                        saveInvalidation((DiskMessage)invalidationList.elementAt(i));
                    }
                }
                pfHdl.close();

            } else {
                if (!dir.delete()) {
                    logger.log(MEM + "can't delete file " +dir);
                }
            }

            if(distributed) {
                updateGlobalDiskSize(localDiskSize, false);
            }
        } catch (Exception ex) {
            exceptionLog(MEM, ex);
        }
    }

    /**
     * Deletes depth first, since a directory can be deleted only once it is empty. A failure is
     * logged at DEBUG and the walk continues.
     */
    private static void removeAll(File f) {
        if(f.isDirectory()) {
            String[] list = f.list();

            if (list != null) {
                for(int i = 0; i <list.length; i++) {
                    File fl = new File(f, list[i]);
                    removeAll(fl);
                }
            }
        }

        if (!f.delete())
            if(shouldLog(CacheLogger.DEBUG)) {
                logger.log(MEM + "removeAll can't delete file " +f);
            }
    }

    /**
     * Adjusts the in-memory local size and writes it at offset 0 of the local info file under the
     * pfHdl monitor. A change of 0 returns without writing. Going above the high-water mark, such
     * as 97517568 bytes for 100 MB at 0.93, wakes the time queue.
     */
    static void updateLocalDiskSize(long s, boolean add) throws DiskCacheException {

        if (s == 0)
            return;

        if (add) {
            localDiskSize += s;

            if (localDiskSize > diskMaxSize * highWater) {
                if (shouldLog(CacheLogger.TRACE)) {
                    logger.log(MEM+
                    "local diskcache reach high water mark!!!, size=" +
                    localDiskSize);
                }
                ttlQ.wakeup();
            }
        } else {
            localDiskSize -= s;
        }

        synchronized(pfHdl) {
            try {
                pfHdl.seek(0);
                pfHdl.writeLong(localDiskSize);
            } catch (Exception ex) {
                throw DiskCache.diskExceptionHandler(ex);
            }
        }
    }

    /**
     * Updates the shared size under both this monitor and the cross-process file lock. It rereads
     * the current value from the file so other processes' changes are kept, adjusts it by s, and
     * writes it back. Failing to get the lock throws EXP_DISKLOCK, and the lock is released in
     * finally.
     */
    static void updateGlobalDiskSize(long s, boolean add)
        throws DiskCacheException {
        if (s == 0)
            return;

        synchronized (diskSizeFileLock) {
            if (!diskSizeFileLock.getLock("updateDiskSize",
                0)) {
                throw new DiskCacheException(EXP_DISKLOCK);
            }

            RandomAccessFile raf = null;
            try {
                File file =  new File(globalDiskPath + File.separator
                    +INFO_FILE);
                raf =  new RandomAccessFile(file, "rw");

                globalDiskSize = raf.readLong();

                if (add) {
                    globalDiskSize += s;
                    if (globalDiskSize > diskMaxSize * highWater) {
                        if (shouldLog(CacheLogger.TRACE)) {
                            logger.log(MEM +
                            "global diskcache reach high water mark!, size=" +
                            globalDiskSize);
                        }
                        ttlQ.wakeup();
                    }
                } else {
                    globalDiskSize -= s;
                }

                raf.seek(0);
                raf.writeLong(globalDiskSize);
                raf.close();
            } catch (Exception ex) {
                throw DiskCache.diskExceptionHandler(ex);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ex) {
                    }
                }
                diskSizeFileLock.releaseLock();
            }
        }
    }

    /**
     * Writes through default_logger, which init always makes a DefaultCacheLogger.
     */
    public static void trace(String note) {
        default_logger.log(note);
    }

    /**
     * Dump the Cache data.
     */
    public synchronized static void dump() {
        // Check if Cache is started
        if (!isReady()) {
            return;
        }
        // Writes each non-null bucket between start and end markers tagged with cacheId and the
        // cache address, then flushes.
        trace ("===" + cacheId + "@" + cacheAddress +
            ": Start dumping Cache content===");

	Bucket bucket;
        for (int i = 0; i < HASHSIZE; i++) {

            bucket = hashtab[i];
            if (bucket != null) {
                bucket.dump();
            }
        }
        trace ("======End dumping Cache content======");
        default_logger.flush();
    }

    /**
     * Returns true if Cache is ready for admin.
     */
    public static boolean isReady() {
        return (flags & CACHE_READY) != 0;
    }

    /**
     * Returns true if auto initiation is allowed.
     */
    public static boolean autoInit() {
        return (flags & CACHE_NOAUTOINIT) == 0;
    }

    /**
     * Returns true if cache is distributed.
     */
    public static boolean isDistributed() {
        return distributed;
    }

    /**
     * A null slot counts as distributed whenever the cache is; otherwise the slot's
     * OBJECT_DISTRIBUTE bit decides.
     */
    static boolean isDistributedObject(Mdslot m) {
        if (!distributed) {
            return false;
        }
        if (m == null) {
            return true;
        }
        if ((m.state & OBJECT_DISTRIBUTE) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Return all cache objects.
     *
     * @return Enumeration enumeration object of CacheObjectInfo.
     */
    public static Enumeration listCacheObjects() {
        return new ListEnumeration();
    }

    public static String dumpToString(String regionName) {

        Enumeration elements = null;
        // Writes one line per object with fields separated by |. An error ends the listing and is
        // logged, and the lines built so far are returned.
        StringBuffer sb = new StringBuffer(cacheId + "@" + cacheAddress + "\n");

        try {
            elements = listCacheObjects(regionName);

            while (elements.hasMoreElements()) {
                CacheObjectInfo object =
                    (CacheObjectInfo) elements.nextElement();

                sb.append(object.region).append("|").
                   append(object.name  ).append("|");
                sb.append(object.group ).append("|").
                   append(object.type  ).append("|");
                sb.append(object.expire).append("|").
                   append(object.valid ).append("|");
                sb.append(object.ownerInfo).append("|");
                sb.append(object.refcount).append("|").
                   append(object.accesses).append("\n");
            }
        } catch (Exception ex) {
            log(null, ex);
        }

        return sb.toString();
    }

    public static String getConfig() {

        // Joins fields with |, leaving one empty field before the address list. On error, a fixed
        // message is returned instead.
        StringBuffer sb = new StringBuffer(cacheId + "@" + cacheAddress + "\n");

        try {

          sb.append(cAttr.distribute).append("|");
          sb.append(cAttr.version   )  .append("|");
          sb.append(cAttr.maxObjects)  .append("|");
          sb.append(cAttr.maxSize   )  .append("|");
          sb.append(cAttr.diskSize  )  .append("|");
          sb.append(cAttr.diskPath  )  .append("|");
          sb.append(cAttr.cleanInterval).append("|");
          sb.append(cAttr.logFileName)  .append("|");
          sb.append(cAttr.logger)       .append("|");
          sb.append(cAttr.logSeverity).append("|");
          sb.append("|");
          sb.append(cAttr.getAddrListString()).append("\n");

        } catch (Exception ex) {
            log("getConfig() error", ex);
            String msg = "cannot get configuration, see log for more info";
            return new String(msg);

        }

        return sb.toString();
    }

    public static Enumeration listCacheObjects(String regionName) {

             return new ListEnumeration(regionName);
    }

    public static void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    public static void log(String message, Throwable t) {
        if (logger != null) {
            logger.log(message, t);
        }
    }

    /**
     * Returns false when no logger exists yet, so logging calls made before init do nothing.
     */
    public static boolean shouldLog(int level) {

        boolean retValue = false;

        if (logger != null) {
            retValue = logger.shouldLog(level);
        }

        return retValue;
    }

    /**
     * Log exception.
     * A CacheException is logged only once; its base exception is
     * logged when present. Nothing is thrown.
     */
    static void exceptionLog(String nick, Exception ex) {

        // Acts only when ERROR is enabled. ObjectNotFound, ObjectExists and NullObject exceptions
        // are dropped unless DEBUG is on. A CacheException already marked logged is skipped;
        // otherwise it is marked, and its base exception, when present, is logged in its place.
        Exception cause = null;
        if(logger != null &&
            (logger.shouldLog(CacheLogger.ERROR))) {
                if (ex instanceof CacheException) {
                    //Ignore if it is Granular Exceptions
                    // and if detailed logging is not enabled.
                    if (( ex instanceof ObjectNotFoundException ) ||
                        ( ex instanceof ObjectExistsException ) ||
                        ( ex instanceof NullObjectException ))  {
                        if ( !logger.shouldLog(CacheLogger.DEBUG)) {
                            return;
                        }
                    }

                    if (((CacheException)ex).logged()) {
                        return;
                    }
                    ((CacheException)ex).setLogged();
                    cause = ((CacheException)ex).getBaseException();
                }

                if (cause == null) {
                    logger.log(nick, ex);
                } else {
                    logger.log(nick, cause);
                }

                if (logger != null) {
                    logger.flush();
                }
            }
    }

    /**
     * Method handles all exceptions thrown from the core.
     * It will log the exception and return CacheException. It also makes
     * sure that the exception is logged only once.
     * All the message for CacheException should be informational message.
     */
    static CacheException exceptionHandler(Exception ex) {
        // A CacheException is returned as it is. Anything else is wrapped and marked logged, since
        // exceptionLog has just logged it.
        exceptionLog(MEM, ex);

        if (ex instanceof CacheException) {
            return (CacheException)ex;
        }
        CacheException ce = new CacheException(null, ex);
        ce.setLogged();
        return ce;
    }

    /**
     * Method handles all exceptions thrown from the core.
     * It will log the exception and return CacheException. It also makes
     * sure that the exception is logged only once.
     * Caller can send informational message to the handler which will show
     * up on CacheException.
     */
    static CacheException exceptionHandler(String msg, Exception ex) {
        // An existing CacheException gets msg as its info message instead of being wrapped.
        exceptionLog(MEM, ex);

        if (ex instanceof CacheException) {
            ((CacheException)ex).setInfoMsg(msg);
            return (CacheException) ex;
        }

        CacheException ce = new CacheException(msg, ex);
        ce.setLogged();
        return ce;
    }

    public static void setSeverity(int l) {
        // Changes the live logger and keeps cAttr in step, so getConfig reports the new level.
        logger.setSeverity(l);
        cAttr.logSeverity = l;
    }

    public synchronized static long getSeqId() {
        // Synchronized pre-increment, so ids start at 1 and no two callers get the same value.
        return ++seqId;
    }

    static CacheAddress getLocalAddressObject() throws CacheException{
                   Address addr = Net.getLocalAddressObject();
                   return new CacheAddress(addr);
    }

    /*
     * Sets the user defined ClassLoader for the specified RegionName
     */
    static void setUserClassLoader(String regionName, ClassLoader loader){
        // A later call for the same region replaces the loader; removeUserClassLoader drops it.
        loaderMap.put(regionName, loader);
    }

    /*
     * Get the user defined ClassLoader  for the specified RegionName
     * If not defined, return null. Caller has to use default ClassLoader.
     */

    static ClassLoader getUserClassLoader(String regionName){
        return (ClassLoader)loaderMap.get(regionName);
    }


    /*   Removing user defined classLoader for the specified RegionName.
     */
    static void removeUserClassLoader(String regionName){
        loaderMap.remove(regionName);
    }

    /**
     * Returns the active host information for the underlying
     * CacheInternal.
     */    
    static CacheHostInfo[] getActiveHostInfo() throws CacheException {

        // A private cache reports no hosts; a distributed one reports one entry for each member of
        // the channel's current view.
        if (!distributed) {
            return new CacheHostInfo[0];

        } 
        
        Vector addressList = null;
        try {
            addressList = Net.chan.getView().getMembers();
        } catch (GroupException e) {
            throw exceptionHandler(e);
        }
        CacheHostInfo[] cacheinfo = new CacheHostInfo[addressList.size()];

        // create CacheHostInfo
        for (int i = 0; i < addressList.size(); i++) {
            cacheinfo[i] = new CacheHostInfo((Address) addressList.get(i));
        }

        return cacheinfo;
    }

    /** 
     * Returns true if a disk cache path is configured.
     */
    static boolean isDiskCacheConfigured() {
    
        // init sets rootDiskPath only when a disk path is configured.
        if (rootDiskPath == null) {
            return false;
        
        } else {
            return true;
            
        } 
    }

}
