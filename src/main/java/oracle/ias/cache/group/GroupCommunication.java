/*
 * Static entry point for group communication. Every init overload funnels into init(boolean,
 * GroupConfig), which stores the config and loads the exception messages. It then starts SSL if
 * enabled, then the Transport and the Monitor, marks the layer ready, and picks the log sink and
 * level from system properties. term undoes this in order: Monitor, Transport, then GroupManager.
 * The getters read the stored config, so they need init first. log and shouldLog route either to
 * the CacheInternal logger or to System.err, depending on the logging flag set during init.
 */
package oracle.ias.cache.group;

import java.io.File;
import java.io.Serializable;
import java.rmi.server.UID;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ias.cache.CacheInternal;

/**
 ** GroupCommunication represents the interface to the outside world for
 * using the primitives
 *
 * The transport mode (object stream or HTTP stream) is taken from the
 * GroupConfig given in the INIT phase of the GroupCommunication.
 *
 **/
public class GroupCommunication {

    // Exception Message
    static String EXP_GRP_INTERNAL;
    /**
     * These message strings, like EXP_GRP_INTERNAL above, stay null until init reads them from the
     * exception resource bundle, and they stay null if that bundle can't be read.
     */
    static String EXP_GRP_INVALIDADDR;
    static String EXP_GRP_BASE;
    static String EXP_GRP_INVALIDCHANNEL;
    static String EXP_GRP_VIEWINFOEMPTY;
    static String EXP_GRP_VIEWNULL;
    static String EXP_GRP_NOLOCALHOST;
    static String EXP_GRP_PORTINUSE;
    static String EXP_GRP_SOCKETINITFAIL;
    static String EXP_GRP_INVALIDPAR;
    static String EXP_GRP_NULLPOINTER;
    static String EXP_GRP_REPLYISNULL;
    static String EXP_GRP_NOCONNECTION;
    static String EXP_GRP_NOGROUPINFO;
    static String EXP_GRP_NOTINITIALIZED;
    static String EXP_GRP_WRONG_MODE;
    static String EXP_GRP_INVALID_STREAM;
    static String EXP_GRP_INVALID_HTTP;
    static String EXP_GRP_CON_TERMINATED;
    static String EXP_GRP_SSL_PROVIDER_INSTANTIATION;
    static String EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND;
    static String EXP_GRP_SSL_PROVIDER_CLASSCAST;
    static String EXP_GRP_SSL_CONFIG;
    static String EXP_GRP_SSL_SSOCKET;
    static String EXP_GRP_SSL_SOCKET;
    
    /**
     * shouldLog passes a level when it is less than or equal to logLevel, so lower numbers are
     * more severe. With logLevel OFF (-1), every level defined here from FATAL (0) upward fails
     * the test.
     */
    public static final int OFF = -1;
    
    public static final int FATAL = 0;
    
    public static final int ERROR = 3;
    
    public static final int DEFAULT = 4;
    
    public static final int WARNING = 6;
    
    public static final int TRACE = 7;
    
    public static final int INFO = 10;
    
    public static final int DEBUG = 15;
    
    /**
     * If this system property is present with any value, init sends log output to System.err
     * instead of the CacheInternal logger.
     */
    public static final String LOGGING = "oracle.ias.cache.group.logging";
    
    /**
     * Its value is matched case-insensitively against the level names below. An unrecognised value
     * leaves logLevel unchanged.
     */
    public static final String LOG_LEVEL = "oracle.ias.cache.group.loglevel";

    static GroupConfig s_config;
    /**
     * Guards both init and term: a second init returns early, and term does nothing unless init
     * completed.
     */
    static boolean ready = false;
    /**
     * Stays true until init decides, so log calls made before init go to CacheInternal.log.
     */
    static boolean logging = true;
    static int logLevel = DEFAULT;
    
    public static int DEFAULT_GROUP_DAEMON_PORT = 8866;
    
    /**
     * Set by init to the local address position in brackets, e.g. position 2 gives "[2] ", and
     * cleared by term.
     */
    static String logId = null;

    /**
     * Initialize the GroupCommunication.
     *
     * @param   daemon  is this node a group daemon node ?
     */
    public static void init(boolean daemon) throws GroupException {
        Vector listenerList = new Vector();

        // With no listener list given, a one-element list holding new Address(12345) is used. The
        // tagged overload below does the same.
        listenerList.addElement(new Address(12345));
        init(daemon, listenerList, null);
    }

    /**
     * Initialize the GroupCommunication.
     *
     * @param   daemon  is this node a group daemon node ?
     * @param   tag     tag data
     */
    public static void init(boolean daemon, Serializable tag) 
            throws GroupException {
        Vector listenerList = new Vector();

        listenerList.addElement(new Address(12345));
        init(daemon, listenerList, tag);
    }

    /**
     * Initialize the GroupCommunication.
     *
     * @param   daemon  is this node a group daemon node ?
     * @param   listenerList    listeners to be used if multiple node
     *                          listeners on a single host.
     */
    public static void init(boolean daemon, Vector listenerList) 
            throws GroupException {
        init(daemon, listenerList, null);
    }

    /**
     * Initialize the GroupCommunication.
     *
     * @param   daemon  is this node a group daemon node ?
     * @param   listenerList    listeners to be used if multiple node
     *                          listeners on a single host.
     * @param   tag             tag data
     */
    public static void init(boolean daemon, Vector listenerList, 
            Serializable tag) throws GroupException {
        // Starts from GroupConfig defaults, then replaces only the listener list and the tag.
        // Working dir, mode and buffer sizes keep their default values.
        GroupConfig groupConfig = new GroupConfig();
        groupConfig.setListenerList(listenerList);
        groupConfig.setTag(tag);

        init(daemon, groupConfig);
    }
    
    /**
     * Initialize the GroupCommunication.
     *
     * @param   daemon  is this node a group daemon node ?
     * @param   groupConfig group config.
     */
    public static void init(boolean daemon, GroupConfig groupConfig) 
            throws GroupException {
        // A repeated call ignores the new config entirely. term must run before the layer can be
        // initialised with different settings.
        if (ready) {
            return;
        }
        // Stored before anything can fail. If init then throws, s_config keeps this config while
        // ready stays false, so a later call retries from the start.
        s_config = groupConfig;
        
        try {
        	ResourceBundle resbun = CacheInternal.initExceptionLocale();
        	// A missing bundle is only logged. Initialisation continues with all EXP_ messages
        	// left null.
        	if (resbun == null) {
        		log("Can't read exception locale.");
        	}
        	else {
        		EXP_GRP_INTERNAL = resbun.getString("EXP_GRP_INTERNAL");
        		EXP_GRP_INVALIDADDR = resbun.getString("EXP_GRP_INVALIDADDR");
        		EXP_GRP_BASE = resbun.getString("EXP_GRP_BASE");
        		EXP_GRP_INVALIDCHANNEL = resbun.getString("EXP_GRP_INVALIDCHANNEL");
        		EXP_GRP_VIEWINFOEMPTY = resbun.getString("EXP_GRP_VIEWINFOEMPTY");
        		EXP_GRP_VIEWNULL = resbun.getString("EXP_GRP_VIEWNULL");
        		EXP_GRP_NOLOCALHOST = resbun.getString("EXP_GRP_NOLOCALHOST");
        		EXP_GRP_PORTINUSE = resbun.getString("EXP_GRP_PORTINUSE");
        		EXP_GRP_SOCKETINITFAIL = resbun.getString("EXP_GRP_SOCKETINITFAIL");
        		EXP_GRP_INVALIDPAR = resbun.getString("EXP_GRP_INVALIDPAR");
        		EXP_GRP_NULLPOINTER = resbun.getString("EXP_GRP_NULLPOINTER");
        		EXP_GRP_REPLYISNULL = resbun.getString("EXP_GRP_REPLYISNULL");
        		EXP_GRP_NOCONNECTION = resbun.getString("EXP_GRP_NOCONNECTION");
        		EXP_GRP_NOGROUPINFO = resbun.getString("EXP_GRP_NOGROUPINFO");
        		EXP_GRP_NOTINITIALIZED = resbun.getString("EXP_GRP_NOTINITIALIZED");
        		EXP_GRP_WRONG_MODE = resbun.getString("EXP_GRP_WRONG_MODE");
        		EXP_GRP_INVALID_STREAM = resbun.getString("EXP_GRP_INVALID_STREAM");
        		EXP_GRP_INVALID_HTTP = resbun.getString("EXP_GRP_INVALID_HTTP");

                EXP_GRP_CON_TERMINATED = resbun.getString(
                    "EXP_GRP_CON_TERMINATED");
                EXP_GRP_SSL_PROVIDER_INSTANTIATION = resbun.getString(
                    "EXP_GRP_SSL_PROVIDER_INSTANTIATION");
                EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND = resbun.getString(
                    "EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND");
                EXP_GRP_SSL_PROVIDER_CLASSCAST = resbun.getString(
                    "EXP_GRP_SSL_PROVIDER_CLASSCAST");
                EXP_GRP_SSL_CONFIG = resbun.getString(
                    "EXP_GRP_SSL_CONFIG");
                EXP_GRP_SSL_SSOCKET = resbun.getString(
                    "EXP_GRP_SSL_SSOCKET");
                EXP_GRP_SSL_SOCKET = resbun.getString(
                    "EXP_GRP_SSL_SOCKET");
        	}
            // The SSL manager is set up only when SSL is enabled, and before Transport.init runs.
            if (s_config.getSSLEnabled()) {
                SSLManager.init(s_config.getSSLConfig());
            }
        	Transport.init(s_config.getListenerList(), daemon, s_config.getTag(), s_config.getLocalAddress());
            Monitor.getInstance().start();
        	// Set only after Transport and Monitor have started, so a failure in either leaves the
        	// layer not ready.
        	ready = true;
        	logId = new StringBuffer().append("[").append(Transport.getLocalAddress().getPosition()).append("] ").toString();
        	
        	String value = System.getProperty(GroupCommunication.LOGGING);
        	// CacheInternal logging is used only when a logger exists and the LOGGING property is
        	// absent. Setting the property to anything, even "true", switches output to
        	// System.err.
        	if (CacheInternal.logger == null || value != null) {
        		logging = false;
        	}
        	else {
        		logging = true;
        	}

            // Only consulted when logging goes to System.err, because shouldLog ignores logLevel
            // otherwise. For example "trace" sets it to 7.
            value = System.getProperty(GroupCommunication.LOG_LEVEL);
            if (value != null) {
                if (value.equalsIgnoreCase("OFF")) {
                    logLevel = OFF;
                }
                else if (value.equalsIgnoreCase("FATAL")) {
                    logLevel = FATAL;
                }
                else if (value.equalsIgnoreCase("ERROR")) {
                    logLevel = ERROR;
                }
                else if (value.equalsIgnoreCase("DEFAULT")) {
                    logLevel = DEFAULT;
                }
                else if (value.equalsIgnoreCase("WARNING")) {
                    logLevel = WARNING;
                }
                else if (value.equalsIgnoreCase("TRACE")) {
                    logLevel = TRACE;
                }
                else if (value.equalsIgnoreCase("INFO")) {
                    logLevel = INFO;
                }
                else if (value.equalsIgnoreCase("DEBUG")) {
                    logLevel = DEBUG;
                }
            }
        }
        catch (GroupException ge) {
            // GroupExceptions pass through unchanged. Any other exception is wrapped with the
            // EXP_GRP_BASE prefix and kept as the cause.
            throw ge;
        }
        catch (Exception e) {
            throw new GroupException(GroupCommunication.EXP_GRP_BASE + e.toString(), e);
        }
        if (shouldLog(INFO)) {
        	log("GroupCommunication is initialized.");
        }
    }

    /**
     ** Cleanup the GroupCommunication.
     **/
    public static void term() {

        if (!ready) {
            return;
        }

        // Cleared first, so a concurrent init sees the layer as not ready while the components
        // shut down.
        ready = false;
        Monitor.getInstance().stopit();
        Transport.term();
        GroupManager.term();
        logId = null;
        if (shouldLog(INFO)) {
        	log("GroupCommunication is terminated.");
        }
    }
    
    
    /**
     * Is the group communication ready.
     */
     public static boolean isReady() {
        return ready;
     }
     
     /**
     * For debug purpose only.
     * Dump internal data structure.
     */
    public synchronized static void dump() {
        // Synchronized on the class, so two dumps never interleave their output. Exceptions and
        // Errors from either dump are caught and logged before the end marker.
        log("<<< Begin Group Communication Internal Data Structure Dump >>>");
        try {
            Transport.dump();
            GroupManager.dump();
        }
        catch (Exception e) {
            log("dump exception", e);
        }
        catch (Error e) {
            log("dump error", e);
        }
        log("<<< End Group Communication Internal Data Structure Dump >>>");
    }
    
    /**
     * Data to log.
     *
     * @param    s   data string to log.
     */
    public static void log(String s) {
    	// Only the CacheInternal path adds the "[Grp] " prefix. The System.err path prints the
    	// bare string.
    	if (logging) {
    		CacheInternal.log(new StringBuffer().append("[Grp] ").append(s).toString());
    	}
    	else {
    		System.err.println(s);
    	}
    }
    
    /**
     * Data to log.
     *
     * @param    s   data string to log.
     * @param    t   throwable to log.
     */
    public static void log(String s, Throwable t) {
    	if (logging) {
            CacheInternal.log(new StringBuffer().append("[Grp] ").append(s).toString(), t);
        }
        else {
    		System.err.println(s);
            // The stack trace also goes to System.err.
            t.printStackTrace();
        }
    }
    
    /**
     * When logging through CacheInternal, its own level setting decides. Otherwise the level is
     * compared to logLevel: with DEFAULT (4), ERROR (3) passes and TRACE (7) fails.
     */
    public static boolean shouldLog(int level) {
    	boolean flag = false;
    	
    	if (logging) {
    		flag = CacheInternal.shouldLog(level);
	    }
	    else {
	    	if (level <= logLevel) {
	    		flag = true;
	    	}
	    }
	    return flag;
    }
    
    /**
     ** get the version of GroupCommunication.
     ** @return the version string.
     **/
    public static String getVersion() {
        // Dereferences s_config, so calling it before init fails with a NullPointerException.
        return s_config.getVersion();
    }
  
    /**
     * Get a temp file path.
     */
    public static String getTempFilePath() {
        // Joins the working dir, the platform separator and a UID-based name. With the default
        // working dir "." the result starts with "." followed by the separator.
        return new StringBuffer().append(getWorkingDir()).append(File.separator).append(getUniqFileName()).toString();
    }

    /** 
     * Get a unique file name using the UID class, with ':' replaced by '_'.
     */
    public static String getUniqFileName() {
        UID userID = new UID();
        // The UID string contains ':' characters; each one is replaced with '_' so the name holds
        // no ':'.
        return userID.toString().replace(':', '_');
    }

   /**
    * Get the transport mode.  It can be GroupConfig.MODE_OBJSTREAM or
    * GroupConfig.MODE_HTTPSTREAM
    */
    public static int getMode() {
        // Reflects whatever mode the config was given; a default GroupConfig uses MODE_OBJSTREAM.
        return s_config.getMode();
    }

    public static String getWorkingDir() {
        return s_config.getWorkingDir();
    }

    public static GroupConfig getGroupConfig() {
        return s_config;
    }
}
