package oracle.ias.cache;

import java.util.Hashtable;

/**
 * Represents attributes of a cache group and objects in the group.
 * Cache attributes are passed during the creation of a cache handle
 * and a cache object.
 * <p>
 * The following attributes have default values:
 * <ul>
 * <li>flags
 * <li>group
 * <li>loader
 * <li>version
 * <li>priority
 * <li>policy
 * <li>time-to-live
 * <li>idle-time
 * <li>size
 * <li>maxCount
 * <li>maxSize
 * </ul>
 * <p>
 * For example : 
 *<CODE>
 *   Attributes attrs = new Attributes();
 *   // initially set flags
 *   attrs.setFlags(flags);
 *   ...
 *   // reset flags to its default value
 *   attrs.setFlagsToDefault();
 *</CODE>
 * <p>This class also defines the flag bitmasks which can passed into operations
 * on cache objects via bitwise OR operation:
 * <ul>
 * <li><b>DISTRIBUTE</b>: specifies replication of the object across all nodes
 * of a caching cluster.
 * <li><b>REPLY</b>: controls the reply behavior for remote replicated object
 * operations.
 * <li><b> GROUP_TTL_DESTROY</b>: marks all objects in the group for
 * destruction when the specified group's time-to-live value has expired.
 * <li><b> ORIGINAL</b>: specify this as a default, that is the original attributes
 * of this object or creation attributes of the group are used when objects
 * operations do not specify any explicit attributes on the object.
 * </ul>
 */
public class Attributes {
    /**
     * DISTRIBUTE specifies replication of the object across all nodes
     * of a caching cluster.
     */
    public static final long DISTRIBUTE = 1;

    /**
     * REPLY controls the reply behavior for remote replicated object
     * operations.
     */
    public static final long REPLY = 1 << 1;

    /**
     * SYNCHRONIZE specifies that a lock is to be taken on the object.
     */
    public static final long SYNCHRONIZE = 1 << 2;

    /**
     * SPOOL specifies that an object may be spooled to disk.
     */
    public static final long SPOOL = 1 << 3;
    /**
     * When this flag is set, it marks all objects in the group for
     * destruction when the specified group's time-to-live value has expired.
     */
    public static final long GROUP_TTL_DESTROY = 1 << 4;
    /**
     * ORIGINAL is a default Attribute.  It specifies that the original attributes
     * of this object or creation attributes of the group are used when objects
     * operations do not specify any explicit attributes on the object.
     */
    public static final long ORIGINAL = 1 << 5;
    public static final long SYNCHRONIZE_DEFAULT = 1 << 6;
    /**
     * Allows for object data to be null
    */
    public static final long ALLOWNULL = 1 << 9;
    /**
     * Determines object size through measuring it.
     */
    public static final long MEASURE = 1 << 10;
    /**
     * When this flag is set,
     * objects are removed when the client session disconnects
     */
    static final long SESSION = 1 << 7;
    /** The caching system disables the group */
    static final long DISABLED = 1 << 8;
    /**
     * Union of the flag constants above except MEASURE.
     */
    static final long VALID = DISTRIBUTE
                            | REPLY
                            | SYNCHRONIZE
                            | SPOOL
                            | GROUP_TTL_DESTROY
                            | ORIGINAL
                            | SYNCHRONIZE_DEFAULT
                            | SESSION
                            | DISABLED
                            | ALLOWNULL;

    static final long ESTOBJSIZE = 256L;

    /**
     * The *Set booleans record which values a caller set explicitly. reset(Attributes) uses them
     * to decide what to copy.
     */
    long flags = 0;
    long ttl;
    long defaultTtl;
    long idleTime;
    long version = 0;
    long createTime;
    long size;

    int priority;
    int maxCount;
    long maxSize;

    String group;
    /**
     * Created on the first setUserAttribute() call.
     */
    Hashtable userAttrs ;

    boolean attrSet;
    boolean flagsSet;
    boolean versionSet;
    boolean prioritySet;
    boolean policySet;
    CacheLoader loader;
    CapacityPolicy policy;
    /**
     * handlers, handlerSet and handlerDefault are parallel arrays of length 6. They are allocated
     * together, so if one is non-null the other two are as well.
     */
    CacheEventListener[] handlers;
    boolean[] handlerSet;
    boolean[] handlerDefault;
    ClassLoader userClassLoader;

    /**
     * ttl, defaultTtl and idleTime use -1 to mean "not set". reset(Attributes) copies only values
     * that are 0 or more.
     */
    public Attributes() {
        // Default value
        ttl = -1; // signify off
        defaultTtl = -1;
        idleTime = -1;
        flagsSet = false;
        attrSet = false;
        versionSet = false;
        policySet = false;
        prioritySet = false;
        group = null;
        // Used as the object size until setSize() is called.
        size = Attributes.ESTOBJSIZE;
        priority = Integer.MAX_VALUE;
        maxCount = 0;
        maxSize = 0;
        policy = null;
        userClassLoader = null;
    }


    /**
     * Replaces the whole mask, not OR'd into the current one. Combine the flag constants with |
     * before calling.
     */
    public void setFlags(long flags) {
        this.flags = flags ;
        this.flagsSet = true;
        this.attrSet = true;
    }

    /**
     * Retrieve flags attribute
     * @return flags attribute
     */
    public long getFlags() {
        return this.flags ;
    }


    /**
     * Resets the flags attribute to its default value, 0
     */
    public void setFlagsToDefault() {
        // Still counts as an explicit setting: flagsSet and attrSet are marked even though the
        // value is the default.
        this.flags = 0;
        this.flagsSet = true;
        this.attrSet = true;
    }

    /**
     * Sets the version of a cache object.
     */
    public void setVersion(long version) {
        this.version = version;
        this.attrSet = true;
        this.versionSet = true;
    }


    /**
     * Sets the time-to-live(TTL) attribute of the object.
     * @param ttl the initial maximum-time-to-live in seconds
     * @throws InvalidArgumentException if ttl is negative
     */
    public void setTimeToLive(long ttl) throws InvalidArgumentException {
        if (ttl < 0 )
            throw new InvalidArgumentException();
        this.ttl = ttl;
        this.attrSet = true;
    }

    /**
     * Sets the default TTL associated with the object. When the actual TTL value is not specified, the default TTL is used.
     * @see #setTimeToLive
     */
    public void setDefaultTimeToLive(long defaultTtl) throws InvalidArgumentException {
        if (defaultTtl < 0 )
            throw new InvalidArgumentException();
        this.defaultTtl = defaultTtl;
        this.attrSet = true;
    }

    /**
     * Retrieves the default TTL value.
     */
    public long getDefaultTimeToLive() {
        return defaultTtl;
    }


    /**
     * Sets the idle-time-to-live attribute of the object in seconds.
     * @param idleTime the maximum-time-idle-time-to-live in seconds
     * @throws InvalidArgumentException if idleTime is negative
     */
    public void setIdleTime(int idleTime) throws InvalidArgumentException {
        if (idleTime < 0 )
            throw new InvalidArgumentException();
        this.idleTime = idleTime;
        this.attrSet = true;
    }

    /**
     * Sets the priority attribute of the object.
     * @param priority the priority of the object
     */
    public void setPriority(int priority) {
        this.priority = priority;
        this.prioritySet = true;
        this.attrSet = true;
    }

    /**
     * Sets the max-count attribute of the group.
     */
    public void setMaxCount(int maxCount) throws InvalidArgumentException {

        if (maxCount < 0)
            throw new InvalidArgumentException();
        this.maxCount = maxCount;
        this.attrSet = true;
    }

    /**
     * Sets the max-size attribute of the group.
     */
    public void setMaxSize(long maxSize) throws InvalidArgumentException {

        if (maxSize < 0)
            throw new InvalidArgumentException();
        this.maxSize = maxSize;
        this.attrSet = true;
    }

    /**
     * Sets the indicated listener to the current attributes.
     * @param index the index of the event listener
     * @param listener handler object to associate with the current attributes
     */
    public void setCacheEventListener(int index, CacheEventListener listener)
        throws InvalidArgumentException {
        setCacheEventListener(index, listener, false);
    }

    /**
     * Sets the indicated listener to the current attributes.
     * @param index the index of the event listener
     * @param listener handler object to associate with the current attributes
     * @param isDefault when set to true, the handler object is marked as a default
     * @throws InvalidArgumentException if index is not between 0 and 5
     */
    public void setCacheEventListener(int index, 
                                      CacheEventListener listener, 
                                      boolean isDefault)
        throws InvalidArgumentException {

        // Only slots 0 to 5 exist. This check keeps the array stores below in bounds.
        if (index >= 6 || index < 0) {
            // Unexpected unsupported cache event listener index value ; 
            throw new InvalidArgumentException(CacheInternal.EXP_NOTIMPEVENT);
        }

        // All three arrays are created on the first listener, with every slot unset.
        if (handlers == null) {
            handlers = new CacheEventListener[6];
            handlerSet = new boolean[6];
            handlerDefault = new boolean[6];
        }

        handlers[index] = listener;
        handlerSet[index] = true;
        handlerDefault[index] = isDefault;
            
        attrSet = true;
    }

    /**
     * Set the classloader that can load user classes to resolve the callback class.
     * @param loader user classloader
     */
    public void setClassLoader (ClassLoader loader) {
        this.userClassLoader = loader;
    }
    
    /**
     * Get the user classloader
     * @return classloader class associated with this attribute
     */
    public ClassLoader getClassLoader() {
        return this.userClassLoader;
    }

    /**
     * Gets the CacheEventListener associated with the specified index.
     * <p>
     * @return <code>null</code> if no cache event listener is set for the 
     *         specified index.
     */
    public CacheEventListener getEventListener(int index) { 
        CacheEventListener listener = null;
        // Returns null before any listener is set, and for a slot set to null. Once the arrays
        // exist, an index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        if (handlerSet != null && handlerSet[index]) {
            listener = handlers[index];
        }
        return listener;
    }

    /**
     * Does not mark attrSet, and reset(Attributes) never copies a loader.
     */
    public void setLoader(CacheLoader loader) {
        this.loader = loader;
    }

    public void setCapacityPolicy(CapacityPolicy policy) {
        this.policy = policy;
        this.policySet = true;
        this.attrSet = true;
    }

    /**
     * Does not mark attrSet, and reset(Attributes) never copies size.
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Set an application specific attribute in the attributes.
     * @param name an application specific attribute name.
     * @param value the value of the attribute name
     * @throws InvalidArgumentException if name is null
     */
    public void setUserAttribute(Object name, Object value)
        throws InvalidArgumentException {

        if (name == null)
            throw new InvalidArgumentException();
        if (userAttrs == null)
            userAttrs = new Hashtable();
        // Hashtable does not accept null values, so a null value throws NullPointerException here.
        userAttrs.put(name, value);
        this.attrSet = true;
    }

    public CacheLoader getLoader() {
        return loader;
    }

    public CapacityPolicy getCapacityPolicy() {
        return policy;
    }

    /**
     * True only when every bit of flag is set. A combined mask needs all of its bits, and a flag
     * of 0 is always true.
     */
    public boolean isSet(long flag) {
        boolean set = false;
        if ((this.flags & flag) == flag)
            set = true;
        return set;
    }

    /**
     * @return the current object version
     */
    public long getVersion() {
        return this.version;
    }

    /**
     * @return the time the object was created
     */
    public long getCreateTime() {
        return this.createTime;
    }

    /**
     * @return the time to live attribute of the object
     */
    public long getTimeToLive() {
        return this.ttl;
    }

    /**
     * @return the idle time to live attribute of the object
     */
    public long getIdleTime() {
        return this.idleTime;
    }
    /**
     * @return the priority attribute of the object
     */
    public long getPriority() {
        return this.priority;
    }

    /**
     * @return the maxCount attribute of this Attributes
     */
    public long getMaxCount() {
        return this.maxCount;
    }
    /**
     * @return the maxSize attribute of this Attributes
     */
    public long getMaxSize() {
        return this.maxSize;
    }
  
    /**
     * @return the object size attribute of this Attributes
     */
    public long getObjectSize() {
        return size;
    }
    /**
     * Get an application specific attribute in the attributes.
     * @param name an application specific attribute name.
     */
    public Object getUserAttribute(Object name) {
        if (userAttrs == null) 
          return null;

        return userAttrs.get(name);
    }

    /**
     * Shallow copy. The loader, policy, class loader and listener objects are shared with the
     * clone. The userAttrs Hashtable is cloned, but its keys and values are shared.
     */
    public Object clone() {

        Attributes clone = new Attributes();

        clone.flags = this.flags;
        clone.version = this.version;
        clone.ttl = this.ttl;
        clone.defaultTtl = this.defaultTtl;
        clone.idleTime = this.idleTime;
        clone.createTime = this.createTime;
        clone.attrSet = this.attrSet;
        clone.flagsSet = this.flagsSet;
        clone.versionSet = this.versionSet;
        clone.prioritySet = this.prioritySet;
        clone.policySet = this.policySet;
        clone.loader = this.loader;
        clone.policy = this.policy;
        clone.size = this.size;
        clone.maxCount = this.maxCount;
        clone.maxSize = this.maxSize;
        clone.priority = this.priority;
        clone.userClassLoader = this.userClassLoader;
        if (this.userAttrs != null)
            clone.userAttrs = (Hashtable)this.userAttrs.clone();

        if (this.group != null)
            clone.group = new String(this.group);
        // Each of the six slots is copied, including its set and default markers.
        if (this.handlers != null) {
            clone.handlers =
                new CacheEventListener[6];
            clone.handlerSet =
                new boolean[6];
            clone.handlerDefault =
                new boolean[6];
            for (int i = 0; i < 6; i++) {
                clone.handlers[i] = this.handlers[i];
                clone.handlerSet[i] = this.handlerSet[i];
                clone.handlerDefault[i] = this.handlerDefault[i];
            }
        }
        return clone;
    }


    /**
     * Returns the total number of seconds for the given parameters.
     * This is typically used when setting the object's time-to-live or
     * maximum idle time.
     * An <code>InvalidArgumentException</code> is thrown
     * if any of the parameters are negative.
     * @param days A positive number representing the number of days
     * @param hours A positive number representing the number of hours
     * @param minutes A positive number representing the number of minutes
     * @param seconds A positive number representing the number of seconds
     * @return the total number of seconds for the given parameters
     */
    public static long timeToSeconds(int days, int hours, int minutes, int seconds)
      throws InvalidArgumentException {
        long totalSeconds = 0L;
        if (days < 0 || hours < 0 || minutes < 0 || seconds < 0) {
          throw new InvalidArgumentException(CacheInternal.EXP_NEGATIVE);
        }
        // Example: 1 day, 2 hours, 3 minutes, 4 seconds gives 4 + ((2 + 24) * 60 + 3) * 60 =
        // 93784.
        totalSeconds = ((seconds) + ((((long)hours + days * 24)) * 60 + minutes) * 60);
        return totalSeconds;
    }
    
    /**
     * Returns a String representation of this <code>Attributes</code>instance:
     * the object's version, ttl, idle ttl, flags, capacity policy, loader, user attributes.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("");

        sb.append("version=");
        sb.append(version);

        // Flags appear only when non-zero, as the binary mask followed by names.
        if (flags != 0) {
            sb.append(", flags=");
            sb.append(flagsToString(flags));
        }
        sb.append(", ttl=");
        sb.append(ttl);
        sb.append(", idleTime=");
        sb.append(idleTime);
        sb.append(", defaultTtl=");
        sb.append(defaultTtl);
        sb.append(", size=");
        sb.append(size);
        sb.append(", priority=");
        sb.append(priority);
        sb.append(", maxCount=");
        sb.append(maxCount);
        sb.append(", maxSize=");
        sb.append(maxSize);
        sb.append(", size=");
        sb.append(size);
        sb.append(", ClassLoader=");
        sb.append(userClassLoader);

        if (policy != null) {
            sb.append(", policy=");
            sb.append(policy.toString());
        }
        if (userAttrs != null) {
            sb.append(", userAttributes=");
            sb.append(userAttrs.toString());
        }
        // The loader and listeners are shown by class name and hex hash code, not by their own
        // toString().
        if (loader != null) {
            sb.append(", loader=");
            sb.append(loader.getClass().getName());
            sb.append(" at 0x");
            sb.append(Integer.toHexString(loader.hashCode()).toUpperCase());
        }
        if (handlers != null) {
            sb.append(", event listener=");
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i] != null) {
                    sb.append(handlers[i].getClass().getName());
                    sb.append(" at 0x");
                    sb.append(Integer.toHexString(handlers[i].hashCode()).toUpperCase())
                        .append(" ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * For each attribute that is set in the the passed in Attributes param,
     * set that value on current attributes
     *
     */
    void reset(Attributes attrs) {
        // Nothing is taken from an Attributes on which no setter marked attrSet. Only version,
        // ttl, defaultTtl, idleTime, priority, policy, user attributes and event listeners are
        // copied. Flags, group, size, maxCount, maxSize and loader keep this object's values.
        if (!attrs.attrSet)
            return;

        if (attrs.versionSet)
            this.version = attrs.version;
        // The ttl values use -1 as "not given", so only non-negative values overwrite. The setters
        // reject negatives, so any value they stored passes this test.
        if (attrs.ttl >= 0)
            this.ttl = attrs.ttl ;
        if (attrs.defaultTtl >= 0)
            this.defaultTtl = attrs.defaultTtl ;
        if (attrs.idleTime >= 0)
            this.idleTime = attrs.idleTime;
        if (attrs.prioritySet)
            this.priority = attrs.priority ;
        if (attrs.policySet)
            this.policy = attrs.policy ;
        // User attributes are merged, not replaced. Where both maps share a key, the value from
        // attrs wins.
        if (attrs.userAttrs != null) {
            if (this.userAttrs == null)
                this.userAttrs = new Hashtable();
            this.userAttrs.putAll(attrs.userAttrs);
        }
        if (attrs.handlers != null) {
            if (this.handlers == null) {
                this.handlers =
                    new CacheEventListener[6];
                this.handlerSet =
                    new boolean[6];
                this.handlerDefault =
                    new boolean[6];
            }
            // Only slots explicitly set in attrs are copied, including a slot set to a null
            // listener. Unset slots keep this object's listener.
            for (int i = 0; i < 6; i++) {
                if (attrs.handlerSet[i]) {
                    this.handlerSet[i] = true;
                    this.handlerDefault[i] = attrs.handlerDefault[i];
                    this.handlers[i] = attrs.handlers[i];
                }
            }
        }
        // The loader is always cleared
        if (this.loader != null)
            this.loader = null;
        // The user ClassLoader is always cleared
        if (this.userClassLoader != null)
            this.userClassLoader = null;
    }
    
    /**
     * Bit i is named by flagNames[i], so the names must stay in the order of the flag bit positions.
     * Only the low 11 bits get names; higher bits appear only in the binary prefix. Example: flags
     * 5 gives "101 DISTRIBUTE|SYNCHRONIZE".
     */
    private String flagsToString (long flags) {
        int numFlags = 11;
        String[] flagNames = new String[numFlags];
        StringBuffer sb = new StringBuffer(Long.toBinaryString(flags)+" ");

        flagNames[0] = "DISTRIBUTE";
        flagNames[1] = "REPLY";
        flagNames[2] = "SYNCHRONIZE";
        flagNames[3] = "SPOOL";
        flagNames[4] = "GROUP_TTL_DESTROY";
        flagNames[5] = "ORIGINAL";
        flagNames[6] = "SYNCHRONIZE_DEFAULT";
        flagNames[7] = "SESSION";
        flagNames[8] = "DISABLED";
        flagNames[9] = "ALLOWNULL";
        flagNames[10] = "MEASURE";

        boolean first = true; // used to separate flags by |

        for (int i = 0; i < numFlags; i++) {
            if ((flags&1)==1) {
                if (first)
                    first = false;
                else
                    sb.append("|");
                sb.append(flagNames[i]);
            }
            flags >>= 1;
        }

        return sb.toString();
    }
}
