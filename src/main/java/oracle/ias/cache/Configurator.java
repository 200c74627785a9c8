/*
 * Reads the cache XML configuration into memory and can write coordinator and discoverer changes
 * back to the same file. The constructors store the path and flags, then parseConfig walks the
 * parsed document. A cache-configuration element fills a CacheAttributes through the logging,
 * communication, persistence and election handlers. A cache element, read only when declarables
 * are requested, becomes a tree of region, group and object declarations, whose attribute blocks
 * and user objects are built by setAttributes and, through reflection, by parseObjectNode.
 * Relative file paths are resolved against the config file's directory, and a preload-file element
 * pulls a second document through the same parse. defineDeclarable later installs the region tree,
 * and updateFile edits the kept document, prints it to a scratch file and re-indents it byte by
 * byte over the original.
 */
package oracle.ias.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses Cache xml configuration file and creates Cache objects to be
 * installed into the Cache.
 */
public class Configurator {

    // XML element node names

    // top element
    static final String CACHE_CONFIGURATION = "cache-configuration",
                        CACHE               = "cache";

    // region elements
    static final String ROOT_REGION   = "root-region",
                        REGION        = "region",
                        GROUP         = "group",
                        CACHED_OBJECT = "cached-object";

    // config file elements
    static final String LOGGING      = "logging",
                        LOCATION     = "location",
                        DISKSIZE     = "disksize",
                        LEVEL        = "level",
                        LOGGERCLASSNAME  = "logger",
                        ISDISTRIBUTED = "isDistributed",
                        PERSISTENCE  = "persistence",
                        COMMUNICATION  = "communication",
                        PRELOAD_FILE = "preload-file",
                        REGION_NAME_SEPARATOR = "region-name-separator";

    // config file sub-elements
    static final String MAX_OBJECTS    = "max-objects",
                        MAX_SIZE       = "max-size",
                        CLEAN_INTERVAL = "clean-interval",
                        PING_INTERVAL  = "ping-interval",
                        COORDINATOR    = "coordinator",
                        DISCOVERER     = "discoverer",
                        IP_ADDRESS     = "ip",
                        DISCOVERYPORT  = "discovery-port",
                        TRANSPORT      = "transport";
	/**
	 * Communication child element names, written in camel case unlike the hyphenated names above;
	 * localAddress is also the name used when updateDocument rewrites the file.
	 */
	static final String USESSL         = "useSSL";
	static final String KEYSTORE         = "keyStore";
	static final String SSLCONFIGFILE         = "sslConfigFile";
	static final String LOCALADDRESS         = "localAddress";
	static final String CACHENAME         = "cacheName";

    // coordinator election elements
    static final String ELECTION = "coordinatorElection",
                        MULTICAST = "useMulticast",
                        UPDATE_INTERVAL = "updateInterval",
                        RESOLUTION_INTERVAL = "resolutionInterval",
                        MULTICAST_ADDR = "multicastAddress",
                        PORT = "port",
                        MULTICAST_TTL = "TTL",
                        PRIORITYORDER = "usePriorityOrder";

    // coordinator election attributes
    static final String PRIORITY_INDEX = "order",
                        LOWER = "lower",
                        UPPER = "upper";
	

    // attributes and user-defined object stuff
    static final String NAME          = "name",
                        CLASSNAME     = "classname",
                        PARAMETER     = "parameter",
                        STRING_NAME   = "string-name",
                        OBJECT_NAME   = "object-name",
                        OBJECT        = "object",
                        INIT_METHOD   = "init";

    /**
     * Child element names inside an attributes block; setAttributes matches each child's name
     * against these exactly, while the text of flag elements is matched ignoring case.
     */
    static final String ATTRIBUTES           = "attributes",
                        TIME_TO_LIVE         = "time-to-live",
                        DEFAULT_TTL          = "default-ttl",
                        IDLE_TIME            = "idle-time",
                        CACHE_LOADER         = "cache-loader",
                        CACHE_EVENT_LISTENER = "event-listener",
                        VERSION              = "version",
                        MAXCOUNT             = "max-count",
                        PRIORITY             = "priority",
                        SIZE                 = "size",
                        FLAGS                = "flag",
                        CAPACITYPOLICY       = "capacity-policy";

    // flag element parameters
    static final String USERDEFINED = "user-defined",
                        DISTRIBUTE = "distribute",
                        REPLY = "reply",
                        SYNCHRONIZE = "synchronize",
                        SPOOL = "spool",
                        GROUP_TTL_DESTROY = "group_ttl_destroy",
                        ORIGINAL = "original",
                        SYNCHRONIZE_DEFAULT = "synchronize-default",
                        ALLOWNULL = "allownull",
                        MEASURE = "measure";

    // event listner attribute parameters
    static final String HANDLE_EVENT = "handle-event",
                        OBJECT_INVALIDATED = "object-invalidated",
                        OBJECT_UPDATED = "object-updated",
                        DEFAULT = "default";

    // user defined parameter sub-elements
    static final String KEY             = "key",
                        VALUE           = "value";

    // constants
    static final String TMP             = ".tmp";
    /**
     * TAB is the number of spaces per nesting level in outputFormatedFile, and also the amount
     * stepped back when a closing tag follows another tag; TMP is appended to the config path to
     * name the scratch file used by updateFile.
     */
    static final int    TAB             = 3; // number of spaces

    // misc. constants
    private final static int IO_BUFFER_SIZE  = 8192;

    // separator for region names
    private String region_name_separator_ = "/";

    // array of top-level cache regions 
    private RegionDeclaration[] regionDeclarations_;

    /**
     * Startup attributes; this stays null until a cache-configuration element is met, and every
     * configuration handler writes into it, so those handlers may only run after it is created.
     */
    private CacheAttributes cattr_;

    // path of preload file
    private String preload_file_;

    // Name of config file being parsed
    private String configFile_;
    // Parser document
    private XMLDocument doc_;
    // Flag if declare objects should be loaded into cache
    private boolean loadDeclare_;
    // Hashtable of preloaded documents keyed by file path
    private Hashtable preLoadDocs;

    /**
     * Create a Configurator object and load declarables found in configFile.
     *
     * @param configFile name of xml config file
     * @throws CacheConfigParsingException if error in config file
     */
    public Configurator(String configFile)
        throws CacheConfigParsingException, InvalidArgumentException,
               CacheException {

        // This constructor always enables declarables, so a cache element in the file yields
        // region declarations.
        init(configFile, true);
    }

    /**
     * Create a Configurator object.  If the value of loadDeclare is true,
     * declarables found in configFile will be installed into the cache.
     *
     * @param configFile name of xml config file
     * @param loadDeclare if declarables should be loaded into cache
     * @throws CacheConfigParsingException if error in config file
     */
    public Configurator(String configFile, boolean loadDeclare)
        throws CacheConfigParsingException, InvalidArgumentException,
               CacheException {

        init(configFile, loadDeclare);
    }

    /**
     * Fields are assigned before parsing because the parse reads configFile_ to resolve relative
     * paths, stores preload documents in preLoadDocs and checks loadDeclare_ for each cache
     * element; any parse or reader exception propagates out of the constructor.
     */
    private void init(String configFile, boolean loadDeclare)
        throws CacheConfigParsingException, InvalidArgumentException,
               CacheException {

        configFile_ = configFile;
        preLoadDocs = new Hashtable();
        loadDeclare_ = loadDeclare;
        // The same ConfigReader path is used for the main file here and for a preload file later.
        parseConfig(ConfigReader.getReader(configFile));
    }

    /**
     * Returns null when no cache element with at least one region was parsed, which includes every
     * case where loadDeclare_ was false.
     */
    RegionDeclaration[] getRegionDeclarations() {
        return regionDeclarations_;
    }

    /**
     * Returns "/" unless the configuration held a region-name-separator element, in which case it
     * returns that element's trimmed text.
     */
    String getRegionNameSeparator() {
        return region_name_separator_;
    }

    private void parseConfig(ConfigReader reader)
        throws CacheConfigParsingException, InvalidArgumentException,
               CacheException {

        // The document is kept in doc_ so that updateDocument can later edit and reprint it;
        // preload documents are never stored there.
        doc_ = reader.getDocument();
        parseConfig(doc_);
    }

    private void parseConfig(XMLDocument doc)
        throws CacheConfigParsingException, InvalidArgumentException,
               CacheException {

        // Only direct children of the document are examined, in document order; other top-level
        // names are skipped, and a cache element is skipped entirely when loadDeclare_ is false.
        for (Node node = doc.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getNodeName().equals(CACHE) && loadDeclare_) {
                parseCacheNode(node);
            } else if (node.getNodeName().equals(CACHE_CONFIGURATION)) {
                // A fresh CacheAttributes is created for each cache-configuration element before
                // its children are read, since every handler below writes into cattr_.
                cattr_ = new CacheAttributes();
                parseConfigurationNode(node);
            }
        }
    }

    private void parseConfigurationNode(Node node)
        throws CacheConfigParsingException, InvalidArgumentException,
               CacheException {

        // Children are handled in document order, and any node whose name matches no branch, such
        // as a whitespace text node named #text, is ignored; a repeated element overwrites the
        // value set by the earlier one.
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            String nodeName = child.getNodeName();
            if (nodeName.equals(LOGGING)) {
                parseConfigLoggingNode(child);
            } else if (nodeName.equals(COMMUNICATION)) {
                parseConfigCommunicationNode(child);
            } else if (nodeName.equals(PERSISTENCE)) {
                parseConfigPersistenceNode(child);
            } else if (nodeName.equals(REGION_NAME_SEPARATOR)) {
                region_name_separator_ = getNodeTextValue(child);
            } else if (nodeName.equals(PRELOAD_FILE)) {
                preload_file_ = getNodeTextValue(child);

                // If configuration file and src file are in the same
                // location just need the file name
                if(preload_file_ != null){
                    // Unlike the logging and persistence locations, the preload path is kept as
                    // given when it exists relative to the working directory, and only otherwise
                    // is it prefixed with the config file's directory; for example, data.xml
                    // beside /app/cache.xml becomes /app/data.xml.
                    if(!new File(preload_file_).exists()){
                        preload_file_ = getAbsoluteParent(configFile_)  +
                            File.separator + preload_file_;
                    }
                    // The preload document is read and parsed with the same top-level rules, so
                    // its cache element contributes region declarations when loadDeclare_ is set;
                    // the document is also stored in preLoadDocs under the resolved path.
                    XMLDocument doc = ConfigReader.getReader(
                        preload_file_).getDocument();
                    preLoadDocs.put(preload_file_, doc);
                    parseConfig(doc);
                }
            } else if (nodeName.equals(MAX_OBJECTS)) {
                // Numeric settings use Integer.parseInt, so non-numeric text throws
                // NumberFormatException, which is not caught here and leaves the constructor.
                cattr_.setMaxObjects(Integer.parseInt(
                    getNodeTextValue(child)));
            } else if (nodeName.equals(MAX_SIZE)) {
                cattr_.setMaxSize(Integer.parseInt(
                    getNodeTextValue(child)));
            } else if (nodeName.equals(CLEAN_INTERVAL)) {
                cattr_.setCleanInterval(Integer.parseInt(
                    getNodeTextValue(child)));
            } else if (nodeName.equals(PING_INTERVAL)) {
                cattr_.setPingInterval(Integer.parseInt(
                    getNodeTextValue(child)));
            } else if (nodeName.equals(CACHENAME)) {
                cattr_.setCacheName(getNodeTextValue(child));
            }
        }
    }


    /**
     * The file is first made absolute against the working directory, so a relative config path
     * such as cache.xml still yields an absolute directory for the paths built from it.
     */
    private static String getAbsoluteParent(String file){
        return (new File(file)).getAbsoluteFile().getParent();
    }

    /**
     * Logging children: a location that is not absolute is placed in the config file's directory,
     * so cache.log beside /app/cache.xml becomes /app/cache.log. Level text is converted by
     * CacheLogger.parseLogSeverity, and logger text is passed to setLogger with only trimming
     * applied.
     */
    private void parseConfigLoggingNode(Node node) {
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child.getNodeName().equals(LOCATION)) {
                String fullFile = getNodeTextValue(child);
                if(!(new File(fullFile).isAbsolute())){
                    fullFile =  getAbsoluteParent(configFile_)  +
                          File.separator + fullFile;
                }
                cattr_.setLogFileName(fullFile); 
            } else if (child.getNodeName().equals(LEVEL)) {
                cattr_.setLogSeverity(
                    CacheLogger.parseLogSeverity(
                        getNodeTextValue(child)));
            } else if (child.getNodeName().equals(LOGGERCLASSNAME)) {
                    cattr_.setLogger(getNodeTextValue(child));

            }
        }
    }

    /**
     * Persistence children: a relative location is resolved against the config file's directory,
     * as in the logging handler, and disksize must be an integer string.
     */
    private void parseConfigPersistenceNode(Node node) {
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child.getNodeName().equals(LOCATION)) {
                String fullFile = getNodeTextValue(child);
                if(!(new File(fullFile).isAbsolute())){
                    fullFile =  getAbsoluteParent(configFile_)  +
                          File.separator + fullFile;
                }
                cattr_.setDiskPath(fullFile); 
            } else if (child.getNodeName().equals(DISKSIZE)) {
                cattr_.setDiskSize(Integer.parseInt(
                    getNodeTextValue(child)));
            }
        }
    }

    /**
     * Communication children are read in document order, which matters: a coordinator or
     * discoverer without an ip attribute uses the local address only if a localAddress element
     * appeared earlier in this block, and uses the local host otherwise.
     */
    private void parseConfigCommunicationNode(Node node)
        throws CacheConfigParsingException {

        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child.getNodeName().equals(ISDISTRIBUTED)) {
                // Boolean.valueOf yields true only for the text true in any letter case; anything
                // else, including yes or 1, gives false.
                cattr_.setDistribute(Boolean.valueOf(
                    getNodeTextValue(child)));
            } else if (child.getNodeName().equals(TRANSPORT)) {
                cattr_.setTransport(
                    CacheAttributes.parseTransportInt(
                        getNodeTextValue(child)));
            } else if(child.getNodeName().equals(USESSL)) {
                cattr_.setEnableSSL(Boolean.valueOf(
                    getNodeTextValue(child)));
             } else if(child.getNodeName().equals(KEYSTORE)) {
                // Key store and SSL config paths are resolved against the config file's directory
                // when they are not absolute, in the same way as the log and disk locations.
                String fullFile = getNodeTextValue(child);
                if(!(new File(fullFile).isAbsolute())){
                    fullFile =  getAbsoluteParent(configFile_)  +
                          File.separator + fullFile;
                }
                cattr_.setKeyStore(fullFile);
             } else if (child.getNodeName().equals(SSLCONFIGFILE)) {
                String fullFile = getNodeTextValue(child);
                if(!(new File(fullFile).isAbsolute())){
                    fullFile =  getAbsoluteParent(configFile_)  +
                          File.separator + fullFile;
                }
                cattr_.setSSLConfigFile(fullFile);
             } else if (child.getNodeName().equals(LOCALADDRESS)) {
                String localAddress = getNodeTextValue(child);
                cattr_.setLocalAddress(localAddress);
            } else if (child.getNodeName().equals(COORDINATOR) ||
                       child.getNodeName().equals(DISCOVERER)) {
                // Both element names are read the same way and stored through addCacheAddr; the
                // element name itself is not passed on.
                HashMap attrs = getNodeAttributes(child);

                String ip_addr      = (String)attrs.get(IP_ADDRESS);
                String port         = (String)attrs.get(DISCOVERYPORT);
                String original     = (String)attrs.get(ORIGINAL);
                String priorityOrder = (String)attrs.get(PRIORITY_INDEX);
                boolean orig = false;
                if(original != null)
                    orig = Boolean.valueOf(original).booleanValue(); 

                // An entry without a discovery-port attribute is dropped. For ip=host1,
                // discovery-port=7000, order=2 and no original attribute, the call is
                // addCacheAddr(address of host1, 7000, false, false, 2); order defaults to 0 when
                // absent.
                if (port != null) {
                    InetAddress addr = null;
                    // Only an unresolvable host is caught, and it silently skips the entry; a
                    // non-numeric port or order throws NumberFormatException past this handler.
                    try {
                        if (ip_addr == null) {
                            if (cattr_.getLocalAddress() != null)
                                addr = InetAddress.getByName(cattr_.
                                    getLocalAddress());
                            else
                                addr = InetAddress.getLocalHost();
                        } else {
                            addr = InetAddress.getByName(ip_addr);
                        }
                        int priority = 0;
                        if (priorityOrder != null)
                            priority = Integer.parseInt(priorityOrder);
                        cattr_.addCacheAddr(addr, Integer.parseInt(port),
                            false, orig, priority);
                    } catch (UnknownHostException e) {
                        // ignore entry
                    }
                }
            } else if (child.getNodeName().equals(ELECTION)) {
                parseElectionNode(child);
            } else if (child.getNodeName().equals(PORT)) {
                // Port range bounds come from the lower and upper attributes; each is optional and
                // is set independently of the other.
                HashMap attrs = getNodeAttributes(child);
                String lower = (String)attrs.get(LOWER);
                String upper = (String)attrs.get(UPPER);
                if (lower != null)
                    cattr_.setLowerPortBoundry(Integer.parseInt(lower));
                if (upper != null)
                    cattr_.setUpperPortBoundry(Integer.parseInt(upper));
            }
        }
    }

    /**
     * Election settings are written straight into public fields of cattr_ rather than through
     * setters. updateInterval and TTL are parsed as int and resolutionInterval as long, and the
     * multicast address takes its ip and port from attributes, not from text.
     */
    private void parseElectionNode(Node node) {
        for (Node child = node.getFirstChild(); child != null;
            child = child.getNextSibling()) {

            if (child.getNodeName().equals(MULTICAST)) {
                cattr_.useMulticast = Boolean.valueOf(
                    getNodeTextValue(child)).booleanValue();
            } else if (child.getNodeName().equals(UPDATE_INTERVAL)) {
                cattr_.multicastInterval = Integer.parseInt(
                    getNodeTextValue(child));
            } else if (child.getNodeName().equals(RESOLUTION_INTERVAL)) {
                cattr_.resolutionInterval = Long.parseLong(
                    getNodeTextValue(child));
            } else if (child.getNodeName().equals(MULTICAST_ADDR)) {
                HashMap attrs = getNodeAttributes(child);
                String ip = (String)attrs.get(IP_ADDRESS);
                String port = (String)attrs.get(PORT);
                if (ip != null)
                    cattr_.multicastAddr = ip;
                if (port != null)
                    cattr_.multicastPort = Integer.parseInt(port);
            } else if (child.getNodeName().equals(MULTICAST_TTL)) {
                cattr_.multicastTTL = Integer.parseInt(
                    getNodeTextValue(child));
            } else if (child.getNodeName().equals(PRIORITYORDER)) {
                cattr_.usePriorityOrder = Boolean.valueOf(
                     getNodeTextValue(child)).booleanValue();
            }
        }
    }

    /**
     * Only direct region children become top-level declarations. If none are found the field is
     * left as it was, so it stays null or keeps the array from an earlier cache element; a later
     * cache element with regions replaces it.
     */
    private void parseCacheNode(Node node)
        throws CacheConfigParsingException, InvalidArgumentException {

        Vector regions = new Vector(1);
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child.getNodeName().equals(REGION)) {
                regions.addElement(parseRegionNode(child));
            }
        }
        if (regions.size() > 0) {
            regionDeclarations_ = new RegionDeclaration[regions.size()];
            regions.toArray(regionDeclarations_);
        }
    }

    /**
     * Regions nest recursively, and each region child becomes a sub-declaration alongside groups
     * and cached objects. A missing name attribute passes null to setName, and each attributes
     * child is parsed into a new Attributes object.
     */
    private RegionDeclaration parseRegionNode(Node node)
        throws CacheConfigParsingException, InvalidArgumentException {

        RegionDeclaration region = new RegionDeclaration();

        // process region attributes
        HashMap attrs = getNodeAttributes(node);
        region.setName((String)attrs.get(NAME));

        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

           String nodeName = child.getNodeName();
            if (nodeName.equals(ATTRIBUTES)) {
                region.setAttributes(parseAttributesNode(child));
            } else if (nodeName.equals(REGION)) {
                region.addRegionDeclaration(parseRegionNode(child));
            } else if (nodeName.equals(GROUP)) {
                region.addGroupDeclaration(parseGroupNode(child));
            } else if (nodeName.equals(CACHED_OBJECT)) {
                region.addObjectDeclaration(parseCachedObjectNode(child));
            }
        }
        return region;
    }

    /**
     * Groups follow the same pattern as regions but accept only nested groups and cached objects;
     * a region element inside a group is ignored.
     */
    private GroupDeclaration parseGroupNode(Node node)
        throws CacheConfigParsingException, InvalidArgumentException {

        GroupDeclaration group = new GroupDeclaration();

        // process group attributes
        HashMap attrs = getNodeAttributes(node);
        group.setName((String)attrs.get(NAME));

        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            String nodeName = child.getNodeName();
            if (nodeName.equals(ATTRIBUTES)) {
                group.setAttributes(parseAttributesNode(child));
            } else if (nodeName.equals(GROUP)) {
                group.addGroupDeclaration(parseGroupNode(child));
            } else if (nodeName.equals(CACHED_OBJECT)) {
                group.addObjectDeclaration(parseCachedObjectNode(child));
            }
        }
        return group;
    }

    /**
     * The name may be a plain string or an object built by reflection, and the object element is
     * instantiated the same way through parseObjectNode.
     */
    private ObjectDeclaration parseCachedObjectNode(Node node)
        throws CacheConfigParsingException, InvalidArgumentException {

        ObjectDeclaration object = new ObjectDeclaration();
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            String nodeName = child.getNodeName();
            if (nodeName.equals(NAME)) {
                object.setName(parseObjectNameNode(child));
            } else if (nodeName.equals(ATTRIBUTES)) {
                object.setAttributes(parseAttributesNode(child));
            } else if (nodeName.equals(OBJECT)) {
                object.setObject(parseObjectNode(child));
            }
        }
        return object;
    }

    /**
     * The last key child and the last value child found win; if either is missing, null is passed
     * in its place to setUserAttribute.
     */
    private void setUserDefined(Attributes attr, Node node)
        throws CacheConfigParsingException, InvalidArgumentException {

        String key = null, value = null;

        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            String nodeName = child.getNodeName();
            if (nodeName.equals(KEY)) {
                key = getNodeTextValue(child);
            } else if (nodeName.equals(VALUE)) {
                value = getNodeTextValue(child);
            }
        }
        attr.setUserAttribute(key, value);
    }

    /**
     * Returns an empty map for nodes without attributes, such as text nodes, whose getAttributes
     * result is null under DOM; the values are the raw attribute strings, not trimmed.
     */
    private HashMap getNodeAttributes(Node child) {

        // process node attributes
        HashMap attrs = new HashMap();
        NamedNodeMap nodeAttrs = child.getAttributes();
        if (nodeAttrs != null) {
            int len = nodeAttrs.getLength();
            Attr attr;
            for (int i = 0; i < len; i++) {
                // The cast holds because the map returned by getAttributes contains only attribute
                // nodes.
                attr = (Attr)nodeAttrs.item(i);
                attrs.put(attr.getNodeName(), attr.getNodeValue());
            }
        }
        return attrs;
    }

    /**
     * Reads only the first child node's value and trims it. An element with no content has no
     * first child and throws NullPointerException, and text interrupted by a comment keeps only
     * the part before it.
     */
    private String getNodeTextValue(Node child) {
        return child.getFirstChild().getNodeValue().trim();
    }

    /**
     * Handles one child of an attributes block per call. Numeric children are parsed as ints and
     * flag children OR a bit into the existing flags. Loader, capacity policy and listener
     * children are built by reflection and cast to the expected type, so a class of another type
     * throws ClassCastException.
     */
    private void setAttributes(Attributes attr, Node node)
        throws CacheConfigParsingException, InvalidArgumentException {

        String nodeName = node.getNodeName();
        if (nodeName.equals(TIME_TO_LIVE)) {
            attr.setTimeToLive(
                Integer.parseInt(getNodeTextValue(node)));
        } else if (nodeName.equals(DEFAULT_TTL)) {
            attr.setDefaultTimeToLive(
                Integer.parseInt(getNodeTextValue(node)));
        } else if (nodeName.equals(IDLE_TIME)) {
            attr.setIdleTime(
                Integer.parseInt(getNodeTextValue(node)));
        } else if (nodeName.equals(VERSION)) {
            attr.setVersion(
                Integer.parseInt(getNodeTextValue(node)));
        } else if (nodeName.equals(MAXCOUNT)) {
            attr.setMaxCount(
                Integer.parseInt(getNodeTextValue(node)));
        } else if (nodeName.equals(PRIORITY)) {
            attr.setPriority(
                Integer.parseInt(getNodeTextValue(node)));
        } else if (nodeName.equals(SIZE)) {
            attr.setSize(
                Integer.parseInt(getNodeTextValue(node)));
        } else if (nodeName.equals(FLAGS) ) {
            String flag = getNodeTextValue(node);
           
            // Repeated flag elements accumulate, so distribute followed by reply leaves getFlags()
            // | DISTRIBUTE | REPLY set; text that matches none of the names is ignored.
            if (flag.equalsIgnoreCase(DISTRIBUTE)) {
                attr.setFlags(attr.getFlags() | Attributes.DISTRIBUTE);
            } else if (flag.equalsIgnoreCase(REPLY)) {
                attr.setFlags(attr.getFlags() | Attributes.REPLY);
            } else if (flag.equalsIgnoreCase(SYNCHRONIZE)) {
                attr.setFlags(attr.getFlags() | Attributes.SYNCHRONIZE);
            } else if (flag.equalsIgnoreCase(SPOOL)) {
                attr.setFlags(attr.getFlags() | Attributes.SPOOL);
            } else if (flag.equalsIgnoreCase(GROUP_TTL_DESTROY)) {
                attr.setFlags(attr.getFlags() | Attributes.GROUP_TTL_DESTROY);
            } else if (flag.equalsIgnoreCase(ORIGINAL)) {
                attr.setFlags(attr.getFlags() | Attributes.ORIGINAL);
            } else if (flag.equalsIgnoreCase(SYNCHRONIZE_DEFAULT)) {
                attr.setFlags(attr.getFlags() | Attributes.SYNCHRONIZE_DEFAULT);
            } else if (flag.equalsIgnoreCase(ALLOWNULL)) {
                attr.setFlags(attr.getFlags() | Attributes.ALLOWNULL);
            } else if (flag.equalsIgnoreCase(MEASURE)) {
                attr.setFlags(attr.getFlags() | Attributes.MEASURE);
            } 

        } else if (nodeName.equals(CACHE_LOADER)) {
            // parseObjectNode reads the classname and parameter children of this same element.
            attr.setLoader((CacheLoader)parseObjectNode(node));
        } else if (nodeName.equals(CAPACITYPOLICY)) {
            attr.setCapacityPolicy((CapacityPolicy)parseObjectNode(node));
        } else if (nodeName.equals(USERDEFINED)) {
            setUserDefined(attr, node);
        } else if (nodeName.equals(CACHE_EVENT_LISTENER)) {

            // A listener is built only when handle-event names one of the two events, ignoring
            // case; when the attribute is missing or unknown, eventType stays -1 and the class is
            // never instantiated.
            CacheEventListener listener = null;
            int eventType = -1;
            boolean isDefault = false;

            HashMap attrs = getNodeAttributes(node);

            String handleEvent = (String)attrs.get(HANDLE_EVENT);
            String strDflt = (String)attrs.get(DEFAULT);

            if(handleEvent != null) {
                if(handleEvent.equalsIgnoreCase(OBJECT_INVALIDATED)) {
                    eventType = CacheEvent.OBJECT_INVALIDATED;
                } else if (handleEvent.equalsIgnoreCase(OBJECT_UPDATED)) {
                    eventType = CacheEvent.OBJECT_UPDATED;
                }
            }

            // The default attribute is optional and counts as true only for the text true.
            if (strDflt != null)
                isDefault = Boolean.valueOf(strDflt).booleanValue();

            if (eventType != -1) {
                listener = (CacheEventListener)parseObjectNode(node);
                attr.setCacheEventListener(eventType, listener, isDefault);
            }

        }
    }

    /**
     * Returns a two-element array holding the name attribute, or null if it is absent, and the
     * trimmed element text.
     */
    private String[] parseNameValuePairNode(Node node) {
        String[] property = new String[2];
        HashMap attrs = getNodeAttributes(node);
        property[0] = (String)attrs.get(NAME);
        property[1] = getNodeTextValue(node);
        return property;
    }

    private Object parseObjectNameNode(Node node)
        throws CacheConfigParsingException {

        // The first string-name or object-name child wins; when neither is present, the exception
        // carries this node's name.
        for (Node child = node.getFirstChild(); child != null;
                child = child.getNextSibling()) {
            // can only be one name-value pair associated with this node
            if (child.getNodeName().equals(STRING_NAME)) {
                return getNodeTextValue(child);
            } else if (child.getNodeName().equals(OBJECT_NAME)) {
                return parseObjectNode(child);
            }
        }
        throw new CacheConfigParsingException(node.getNodeName());
    }

    /**
     * Collects classname and parameter children, and later parameters override earlier ones with
     * the same name. Properties rejects null keys and values, so a parameter without a name
     * attribute throws NullPointerException before any class is loaded.
     */
    private Object parseObjectNode(Node node)
        throws CacheConfigParsingException {

        String className = null;
        String[] property;
        Properties props = new Properties();
        for (Node child = node.getFirstChild(); child != null;
                child = child.getNextSibling()) {
            if (child.getNodeName().equals(CLASSNAME)) {
                className = getNodeTextValue(child);
            } else if (child.getNodeName().equals(PARAMETER)) {
                property = parseNameValuePairNode(child);
                props.put(property[0], property[1]);
            }
        }

        // The class is loaded and created through its public no-argument constructor; if it
        // implements Declarable, its public init(Properties) method is invoked with the collected
        // parameters. Any failure, including a missing class or an exception thrown from init, is
        // wrapped with this node's name.
        if (className != null) {
            try {
                Class c = Class.forName(className);
                Object obj = c.newInstance();
                if (obj instanceof Declarable) {
                    Method method = c.getMethod(INIT_METHOD, 
                        Class.forName("java.util.Properties"));
                    method.invoke(obj, props);
                }
                return obj;
            } catch (Exception e) {
                throw new CacheConfigParsingException(
                    node.getNodeName(), e);
            }
        }
        // Reached only when the element has no classname child.
        throw new CacheConfigParsingException(
            "Class not found: " + node.getNodeName());
    }

    /**
     * Each child of the attributes element is passed to setAttributes in order, so later children
     * overwrite earlier scalar values while flags accumulate.
     */
    private Attributes parseAttributesNode(Node node)
        throws CacheConfigParsingException, InvalidArgumentException {

        Attributes attrs = new Attributes();
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {

             setAttributes(attrs, child);
        }
        return attrs;
    }

     /**
     * This method updates the xml configuration file with new coordinator
     * and discoverer information.
     */
    private void updateDocument(CacheAttributes cattr) 
            throws CacheConfigParsingException {

        // Only communication elements inside cache-configuration in the main document are edited;
        // preload documents are left alone. Within each such block, localAddress is replaced by
        // the current value, and all coordinator and discoverer elements are replaced by one
        // discoverer element per address in cattr.
        for (Node child = doc_.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeName().equals(CACHE_CONFIGURATION)) {
                for (Node confNode = child.getFirstChild(); confNode != null;
                    confNode = confNode.getNextSibling()) {
                    if (confNode.getNodeName().equals(COMMUNICATION)) {
                        for (Node comNode = confNode.getFirstChild(), next; 
                            comNode != null;
                            comNode = next) {
                            // The next sibling is taken first, as removing a node clears it.
                            next = comNode.getNextSibling();
                            if (comNode.getNodeName().equals(LOCALADDRESS)) {
                                confNode.removeChild(comNode);
                            }
                        } 
                        // add current local address
                        if (cattr.getLocalAddress() != null) {
                            // No element is written when the current local address is null, so the
                            // rewritten block then has no localAddress.
                            XMLElement element = (XMLElement)doc_.
                                createElement(LOCALADDRESS);
                            element.addText(cattr.getLocalAddress());
                            confNode.appendChild(element);
                        }                 
                        for (Node comNode = confNode.getFirstChild(), next; 
                            comNode != null;
                            comNode = next) {
                            // Next sibling taken first as above; every coordinator and
                            // discoverer element is removed before the current list is written
                            // back.
                            next = comNode.getNextSibling();
                            if (comNode.getNodeName().equals(COORDINATOR) ||
                                comNode.getNodeName().equals(DISCOVERER)) {
                                confNode.removeChild(comNode);
                            }
                        }

                        // add current coodinator/discoverers
                        Vector vect = cattr.getAddrList();  
                
                        // With no addresses, the removed entries are not replaced, and the loop
                        // moves on to the next configuration child.
                        if (vect == null || vect.size() <= 0) {
                            continue;
                        }
                        Address addr;
                        for (int i = 0; i < vect.size(); i++) {
                            addr = (Address)vect.elementAt(i);
                            // Host name, port and original flag are taken from each Address in
                            // list order, so the file lists discoverers in that same order.
                            String ip = addr.getFullyQualifiedHostName(); 
                            int port = addr.getPort();
                            boolean original = addr.isOriginal();

                            // Every address is written as a discoverer element, even one first
                            // read from a coordinator element. The ip attribute is omitted for
                            // original entries, so on the next parse those resolve to the local
                            // address or the local host.
                            XMLElement element = (XMLElement)doc_.
                                createElement(DISCOVERER);
                            if(!original)
                                element.setAttribute(IP_ADDRESS, ip);
                            element.setAttribute(DISCOVERYPORT, String.valueOf(port));
                            element.setAttribute(ORIGINAL, String.valueOf(original));
                            confNode.appendChild(element);
                        } 
                    }
                }
            }
        }
    }

    /** Returns a cache attributes object containing the configuration
      * attributes used at startup
      *
      * @return attributes
      */
    public CacheAttributes getCacheAttributes() {
        // Null when the file had no cache-configuration element.
        return cattr_;
    }


    /** 
     * Defines and installs configuration objects described by
     * regionDeclarations_ 
     */
    public void defineDeclarable(boolean preloadInitiating)
        throws CacheException {

        // build each RegionDeclaration object
        if (regionDeclarations_ != null) {
            // Each top-level declaration is declared with null as its first argument and the given
            // flag, and nothing happens if no regions were parsed; an exception from one
            // declaration stops the loop at that region.
            for (int i = 0; i < regionDeclarations_.length; i++) {
                regionDeclarations_[i].declare(null, preloadInitiating);
            }
        }
    }


    /** 
     * Defines and installs configuration objects described by
     * regionDeclarations_ 
     */
    public void defineDeclarable()
        throws CacheException {

        // Same as defineDeclarable(false).
        defineDeclarable(false);
    }

    /**
     * This method updates the xml configuration file with new coordinator
     * and discoverer information.
     */
    public void updateFile(CacheAttributes cattr) throws CacheConfigParsingException {

        // first update in memory document
        updateDocument(cattr);

        // The edited document is printed to configFile_ plus .tmp, then outputFormatedFile reads
        // that copy and writes the re-indented result over configFile_ itself, and the scratch
        // file is deleted without checking the result. Any IOException, including one from the
        // formatting step, is rethrown as CacheConfigParsingException.
        try {
            File tmp = new File(configFile_ + TMP);
            FileOutputStream os = new FileOutputStream(tmp);
            BufferedOutputStream out = new BufferedOutputStream(os);
                    
            try {
                doc_.print(out);
                out.flush();
            } finally {
                // Both streams are closed in finally even if printing fails; the buffered stream
                // is closed before the stream beneath it.
                out.close();
                os.close();
            }
            // Ensure that the XML file is in the correct form
            outputFormatedFile(tmp);

            tmp.delete();
        } catch (IOException e) {
            throw new CacheConfigParsingException(
                    "Unable to update configuration file", e);
        }
    }

    /**
     * Re-indents the printed XML byte by byte, with openTags counting nesting from -1. A '<'
     * followed by '/' lowers the count, any other '<' raises it, and a '>' after '/' lowers it
     * again for an empty element. Each '>' is followed by a newline and openTags*TAB spaces.
     * Spaces and tabs after a tag or newline are dropped, carriage returns are always dropped, and
     * text between tags puts the following tag on its own indented line.
     */
    private void outputFormatedFile(File file) 
        throws IOException {
        
        FileInputStream in = null;
        FileOutputStream out = null;
        int newLine = 0x0A;
        int tab = 0x09;
        int space = 0x20;
        int carriageReturn = 0x0D;
        int lastChr = 0;
        int inByte = 0;
        int openTags = -1;
        boolean removeSpaces = false;
        boolean textFound = false;
        byte[] buff = new byte[IO_BUFFER_SIZE];

        try {
            in = new FileInputStream(file);
            // Opening this stream truncates the original config file at once, before any byte is
            // read from the copy.
            out = new FileOutputStream(configFile_);
    
            // Each pass fills buff until bufferFull reports too little room or the input ends,
            // then writes that chunk; after the end, inByte stays -1, so the outer loop stops.
            while(inByte != -1) {
                // Check if it is a tag 
                int index = 0;
                // lastChr holds the byte read just before the current one, so a '>' preceded by
                // '/' can be recognised as closing an empty element.
                while (!bufferFull(index, openTags)) {
                    lastChr = inByte;
                    inByte = in.read();
                    if((char)inByte == '<') {
                        int tmpByte = inByte;
                        // Next byte in stream
                        inByte = in.read();
                        // Check and see if it is the end of a tag
                        if((byte)inByte == '/') {
                            // For example, after a '>' at depth 2, six spaces were written; a
                            // closing tag then drops the count to 1, and three of those spaces are
                            // taken back, leaving three before the closing tag.
                            --openTags;
                            // Remove the unused indent generated below
                            // if we have not found text between tags
                            if(!textFound && index >= TAB) {
                                // A closing tag directly after another tag removes the last TAB
                                // bytes already written, moving it one level left; an indent
                                // already flushed with the previous chunk stays.
                                index -= TAB;
                            }
                        } else { 
                            ++openTags; 
                        }

                        // Output the text between the opening and closing tags
                        if(textFound) {
                            // Text preceded this tag, so start the tag
                            // on a new, indented line
                            buff[index++] = (byte)newLine;
                            // The newline and indent use the count already adjusted for this tag,
                            // so a closing tag after text lines up one level left of its content.
                            index += indent(openTags, buff, index);
                            textFound = false;
                        }
                        // Output
                        buff[index++] = (byte)tmpByte;
                        // Both bytes already read are copied, the second being '/' or the first
                        // character of the tag name; removeSpaces is cleared so that spaces inside
                        // the tag are kept.
                        buff[index++] = (byte)inByte;
                        removeSpaces = false;
                    } 
                    else if((char)inByte == '>') {
                        // Need to balance tags
                        if(lastChr == '/') {
                            // An empty element such as <a/> raised the count at '<' and lowers it
                            // here, leaving the depth unchanged.
                            --openTags;
                        }
                        buff[index++] = (byte)inByte;
                        buff[index++] = (byte)newLine;
                        index += indent(openTags, buff, index);
                        textFound = false;
                        // Whitespace after the '>' is skipped up to the next visible byte, since
                        // the indent has already been written.
                        removeSpaces = true;
                    } else if(inByte == -1) {
                        break;
                    } else if((char)inByte == newLine) {
                        // The newline itself is dropped, and the leading spaces and tabs after it
                        // are skipped; line breaks in the output come only from the '>' and text
                        // handling above.
                        removeSpaces = true;
                    } else if((char)inByte != carriageReturn) {

                        // Any other byte is kept unless it is a space or tab in a run being
                        // skipped; keeping a byte sets textFound, so the next '<' starts a new
                        // line.
                        if(!removeSpaces ||
                          (!((char)inByte == tab ||(char)inByte == space))) {
                            buff[index++] = (byte)inByte;
                            removeSpaces = false;
                            textFound = true;
                        } 

                    }
                }

                // Only the filled part of the buffer is written; openTags, textFound and
                // removeSpaces live outside the chunk loop, so they carry over when a chunk
                // boundary falls inside a tag.
                out.write(buff, 0, index);
            }

            // Streams are closed and set to null on success so the finally block does not close
            // them twice; on an exception, finally closes whichever stream is still open.
            out.close();
            in.close();
            out = null;
            in = null;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Writes openTags*TAB spaces starting at index and returns how many were written, so 3 levels
     * give 9; a negative depth writes nothing.
     */
    private int indent(int openTags, byte[] buff, int index) {
        int spaces = (openTags * TAB); 
        
        if (spaces < 0) {
            spaces = 0;
        }
        for(int i = index; i < index + spaces; ++i) {
            buff[i] = ' ';
        }
        return spaces;
    }

    /**
     * Reports true when the bytes written so far, plus the current indent, plus five more, reach
     * the buffer size; at depth 2 that happens once index >= 8192 - 6 - 5 = 8181.
     */
    private boolean bufferFull(int index, int oTags) {
        int otherIndent = 5;
        int indent = (oTags * TAB); 
        
        if (indent < 0) {
            indent = 0;
        }
        if((index + indent+otherIndent) >= IO_BUFFER_SIZE) {
            return true;
        }
        return false;
    }

    /**
     * Concatenates the attributes text and a newline, when attributes exist, then each top-level
     * region's own text with no separator between regions.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("");
        if(cattr_ != null) {
            buf.append(cattr_.toString());
            buf.append("\n");
        }
        if (regionDeclarations_ != null) {
            for (int i = 0; i < regionDeclarations_.length; i++) {
                buf.append(regionDeclarations_[i].toString());
            }
        }
        return buf.toString();
    }

    /**
     * Command-line check: parses the file named by the first argument with declarables enabled,
     * prints the startup attributes and this object, then opens the cache, dumps its internals and
     * closes it; any exception, including one from a missing argument, is printed rather than
     * rethrown.
     */
    public static void main(String[] args) {
        try {
            Configurator conf = new Configurator(args[0]);
            CacheAttributes cattr =  conf.getCacheAttributes();
            System.out.println(cattr);
            System.out.println("");
            System.out.println(conf);
            Cache.open();
            CacheInternal.dump();
            Cache.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        

    }
}
