package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 ** GroupConfig represents the configuration for GroupCommunication.
 *
 **/
public class GroupConfig {
  	
  	/**
     * A static Integer value to easy group configuration where 
     * object stream is used. 
     */
	static public final int MODE_OBJSTREAM  = 1;

    /**
     * A static Integer value to easy group configuration where 
     * http stream is used.
     */
	static public final int MODE_HTTPSTREAM = 2;

    /**
     * Port value meaning the node listener port is not overridden.
     */
    public static final int NOTOVERRIDE_PORT = -1;
    
    /**
     ** constant definitions of MULTICAST addresses, PORTs, etc.
     **/
    public static final String DEFAULT_MCADDR =
        "228.6.8.9";
    public static final int DEFAULT_PORT = 11111;
    /**
     * Milliseconds.
     */
    public static final int BROADCAST_INTERVAL = 300;  // 0.3 seconds.
    public static final long RESOLUTION_TIMEOUT = 3000;    //  3 seconds
    public static final boolean USEMULTICAST= false;
    /**
     * A TTL of 0 keeps multicast packets on the local host.
     */
    public static final int MULTICAST_TTL = 0;
    public static final boolean USEPRIORITYORDER = false;    
    /**
     * 0 for both bounds means no port range was configured.
     */
    public static final int LOWER_SERVER_PORT = 0; 
    public static final int UPPER_SERVER_PORT = 0;

	String 	m_working_dir;
	int 	m_transport_mode;
	Vector m_listener_list;
	String 	m_version;
    int     m_receive_buf_size;
    int     m_send_buf_size;
    HashMap m_extra_headers;
    Serializable    m_tag;
    SSLConfig m_ssl_conf = null;
    boolean m_ssl_enabled = false;
    String m_cache_name = "";
    String m_localAddress = null;
    boolean m_nlDeathDetected = false;
    /**
     * -1 (NOTOVERRIDE_PORT) means the node listener keeps its normal port.
     */
    int m_overrideNLPort = NOTOVERRIDE_PORT;    
   
    // for the multicast config data 
    String multicastAddr = DEFAULT_MCADDR;
    int multicastPort = DEFAULT_PORT;
    int multicastInterval = BROADCAST_INTERVAL;
    boolean useMulticast = USEMULTICAST;
    int multicastTTL = MULTICAST_TTL;
    long resolutionTimeout = RESOLUTION_TIMEOUT;
    boolean usePriorityOrder = USEPRIORITYORDER;
    int lowerPortBoundry = LOWER_SERVER_PORT;
    int upperPortBoundry = UPPER_SERVER_PORT;
  	
  	/**
  	 * Constructors.
  	 */ 
  	public GroupConfig() {
        // Initialize the data with the default values.
        m_working_dir       = ".";
	  	m_transport_mode    = MODE_OBJSTREAM;
	  	m_listener_list     = new Vector();
	  	m_version           = new String("9.0.4");
  		m_receive_buf_size  = 4096;
        m_send_buf_size     = 4096;   	
  	}

  	/**
  	 * Constructors.
  	 * @param workingDir the working dir.
  	 * @param transportMode the transport mode.
  	 * @param listenerList the listener list.
  	 * @param version version of the product.
  	 */
  	public GroupConfig(String workingDir, int transportMode, Vector listenerList, String version) {
  		// This constructor leaves the buffer sizes at 0, not 4096, and the listener list may be
  		// null if null is passed.
  		m_working_dir 		= workingDir;
  		m_transport_mode 	= transportMode;
  		m_listener_list     = listenerList;
  		m_version 			= version;  		
  	}


  	/**
  	 * set working dir.
  	 *
  	 * @param workingDir working directory.
  	 */
  	public void setWorkingDir(String workingDir) {
  		m_working_dir = workingDir;
  	}

  	/**
  	 * set the mode.
  	 *
  	 * @param mode Transport mode.
  	 */
  	public void setMode(int mode) {
  		m_transport_mode = mode;
  	}

  	/**
  	 * set the listener list.
  	 *
  	 * @param listenerList listener list.
  	 */
  	public void setListenerList(Vector listenerList) {
  		// The Vector is stored by reference; later changes by the caller are visible here.
  		m_listener_list = listenerList;
  	}

  	/**
  	 * set the version.
  	 *
  	 * @param version version of the product.
  	 */
  	public void setVersion(String version) {
  		m_version = version;
  	}


  	/**
  	 * Set the receive buffer size.
  	 *
  	 * @param receiveBufSize receive buffer size.
  	 */
  	public void setReceiveBufferSize(int receiveBufSize) {
  		m_receive_buf_size = receiveBufSize;
  	}

  	/**
  	 * Set the send buffer size.
  	 *
  	 * @param sendBufSize send buffer size.
  	 */
  	public void setSendBufferSize(int sendBufSize) {
  		m_send_buf_size = sendBufSize;
  	}

  	/**
  	 * set the extra header.
  	 */
  	public void setExtraHeaders(HashMap extraHeaders) {
  		m_extra_headers = extraHeaders;
  	}
  	
  	/**
  	 * set the tag data.
  	 *
  	 * @param tag    tag data
  	 */
  	public void setTag(Serializable tag) {
  	    m_tag = tag;
  	}
    
    /** 
     * set the cache name.
     *
     * @param cacheName    the cache name
     */
    public void setCacheName(String cacheName) {
        m_cache_name = cacheName;
    }

    /**
     * Set the IP address of local address.
     */
    public void setLocalAddress(String localAddress) {
        m_localAddress = localAddress;
    }
    
    /**
     * get the working dir.
     *
     * @return Working dir.
     */
    public String getWorkingDir() {
  		return m_working_dir;
  	}

  	/**
  	 * get the transport mode.
  	 *
  	 * @return Transport mode.
  	 */
  	public int getMode() {
  		return m_transport_mode;
  	}

  	/**
  	 * get the listener list.
  	 *
  	 * @return listener list.
  	 */
  	public Vector getListenerList() {
  		return m_listener_list;
  	}

  	/**
  	 * get the version.
  	 *
  	 * @return version of the product.
  	 */
  	public String getVersion() {
  		return m_version;
  	}


  	/**
  	 * get the receive buffer size.
  	 *
  	 * @return receiveBufSize receive buffer size.
  	 */
  	public int getReceiveBufferSize() {
  		return m_receive_buf_size;
  	}

  	/**
  	 * get the send buffer size.
  	 *
  	 * @return sendBufSize send buffer size.
  	 */
  	public int getSendBufferSize() {
  		return m_send_buf_size;
  	}

  	/**
  	 * get the extra header.
  	 *
  	 * @return Extra headers.
  	 */
  	public HashMap getExtraHeaders() {
  		return m_extra_headers;
  	}

  	/**
  	 * get the tag data.
  	 *
  	 * @return tag    tag data
  	 */
  	public Serializable getTag() {
  	    return m_tag;
  	}

    /**
     * Enable or disable SSL. 
     *
     * @param     sslEnabled   a value of <code>boolean</code> indicating SSL mode.
     */
    public void setSSLEnabled(boolean sslEnabled) {
        m_ssl_enabled = sslEnabled;
    }

    /**
     * Determine SSL mode.
     *
     * @return   a value of <code>boolean</code> indicating SSL mode.
     */
    public boolean getSSLEnabled() {
        return m_ssl_enabled;
    }

    /**
     * set the SSL config object.
     *
     * @param sslConfig    SSL Configuration object
     */
    public void setSSLConfig(SSLConfig sslConfig) {
        m_ssl_conf = sslConfig;
    }

    /**
     * get the SSL config object.
     *
     * @return SSL configuration object.
     */
    public SSLConfig getSSLConfig() {
        return m_ssl_conf;
    }
    
    /**
     * get the cache name.
     *
     * @return the cache name.
     */
    public String getCacheName() {
        return m_cache_name;
    }

    /**
     * Get the IP address of local node.
     */
    public String getLocalAddress() {
        return m_localAddress;
    }

    /**
     ** set the flag for DEAD notification
     ** @param flag
     **/
    public void setNLDeathDetected(boolean flag) {
        m_nlDeathDetected = flag;
    }
    
    /**
     ** get the flag of the life or DEAD of NodeListener
     ** @return the flag
     **/
    public boolean isNLDeathDetected() {
        return m_nlDeathDetected;
    }

    /**
     ** set the port number that this given NodeListener will be started with
     ** @param port
     **/
    public void setOverrideNLPort(int port) {
        m_overrideNLPort = port;
    }
    
    /**
     ** get the port number that this given NodeListener will be started with
     ** @return the port
     **/
    public int getOverrideNLPort() {
        return m_overrideNLPort;
    }
    
    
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

    public long getResolutionTimeout() {
        return resolutionTimeout;
    }

    public boolean isMulticast() {
        return useMulticast;
    }
    
    public void enablePriorityOrder(boolean enable) {
        usePriorityOrder = enable;
    }
    
    public boolean isPriorityOrderEnabled() {
        return usePriorityOrder;
    }
    
    public void setMulticastAddress(String addr) {
        multicastAddr = addr;
    }
    
    public void setMulticastPort(int port) {
        multicastPort = port;
    }

    public void setMulticastInterval(int interval) {
        multicastInterval = interval;
    }

    public void setMulticastTTL(int ttl) {
        multicastTTL = ttl;
    }

    public void setResolutionTimeout(long timeout) {
        resolutionTimeout = timeout;
    }

    public void setMulticast(boolean useMcast) {
        useMulticast = useMcast;
    }
    
    public int getLowerPortBoundry() {
        return lowerPortBoundry;
    }
    
    public int getUpperPortBoundry() {
        return upperPortBoundry;
    }
    
    public void setLowerPortBoundry(int port) {
        lowerPortBoundry = port;
    }
    
    public void setUpperPortBoundry(int port) {
        upperPortBoundry = port;
    }
}
