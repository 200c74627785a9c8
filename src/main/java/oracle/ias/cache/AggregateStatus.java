package oracle.ias.cache;

/**
 * Represents the aggregate statistics of a <code>Cache</code>. When an
 * instance of this class is returned, fields describing the following data in
 * the <code>Cache</code> are set: priority, last access time, size, access
 * count, load time, create time
 * <p>
 * Aggregate statistics of a cache such as the LOW, AVG, and HIGH values for
 * priority, last access time, size, access count, load time, and create time
 * may be obtained using this class.
 * <p>
 * For each field, there are three values: LOW, AVG, HIGH which can be accessed
 * using getXXX(int select). i.e. getPriority(LOW) 
 */
public class AggregateStatus {

    /**
     * Constant used to access the first - LOW - statistic of an AggregateStatus
     */
    public static final int LOW = 0;

    /**
     * Constant used to access the second - AVG - statistic of an AggregateStatus
     */
    public static final int AVG = 1;

    /**
     * Constant used to access the last - HIGH - statistic of an AggregateStatus
     */
    public static final int HIGH = 2;

    /**
     * The size of the arrays.  There are three data points: low, average and
     * high.  Beware this number intentionally matches constants LOW, AVG, HIGH
     */
    private static final int ARRSIZE = 3;

    /**
     * Set back to 0 by reset(), copied by clone() and printed first by toString().
     */
    int pass;

    int groupsToDo;

    /**
     * Set back to 0 by reset() and copied by clone().
     */
    int objCount;

    /**
     * Priority of the objects in the <code>Cache</code>: LOW, AVG, HIGH
     */
    long[] priority = new long[ARRSIZE];

    /**
     * Access count of the objects in the <code>Cache</code>: LOW, AVG, HIGH
     */
    long[] accessCount = new long[ARRSIZE];

    /**
     * Size of the objects in the <code>Cache</code>: LOW, AVG, HIGH
     */
    long[] size = new long[ARRSIZE];

    /**
     * Time since objects were last accessed in <code>Cache</code>:
     * LOW, AVG, HIGH
     */
    long[] lastAccess = new long[ARRSIZE];

    /**
     * Time objects were loaded in <code>Cache</code>: LOW, AVG, HIGH
     */
    long[] loadTime = new long[ARRSIZE];

    /**
     * Time objects were created in <code>Cache</code>: LOW, AVG, HIGH
     */
    long[] createTime = new long[ARRSIZE];

    // Secondary buffer used while the stats are being updated.
    AggregateStatus newStats;

    /**
     * Link to another AggregateStatus. clear() sets it to null; reset() and clone() leave it as it
     * is.
     */
    AggregateStatus next;

    /**
     * Starts with the seed values from reset() and no next link.
     */
    AggregateStatus() {
        clear();
    }

    /**
     * Get the Priority statistic corresponding to value which is one of three
     * constants: LOW, AVG, HIGH
     * @return the priority statistic. If given an invalid value, -1 is returned.
     */
    public long getPriority(int which) {
        // An index outside LOW..HIGH returns -1 instead of throwing. Every getter below uses the
        // same check.
        return (which >= ARRSIZE || which < LOW) ? -1L : priority[which];
    }

    /**
     * Get the Access Count statistic corresponding to value which is one of
     * three constants: LOW, AVG, HIGH
     * @return the access count statistic. If given an invalid value, -1 is
     *         returned.
     */
    public long getAccessCount(int which) {
        return (which >= ARRSIZE || which < LOW) ? -1L : accessCount[which];
    }

    /**
     * Get the Size statistic corresponding to value which is one of three
     * constants: LOW, AVG, HIGH
     * @return the size statistic.  If given an invalid value, -1 is
     *         returned.
     */
    public long getSize(int which) {
        return (which >= ARRSIZE || which < LOW) ? -1L : size[which];
    }

    /**
     * Get the Last Accessed Time statistic corresponding to value which is one
     * of three constants: LOW, AVG, HIGH
     * @return the last access time statistic. If given an invalid value, -1 is
     *         returned.
     */
    public long getLastAccessTime(int which) {
        return (which >= ARRSIZE || which < LOW) ? -1L : lastAccess[which];
    }

    /**
     * Get the Load Time statistic corresponding to value which is one
     * of three constants: LOW, AVG, HIGH
     * @return the load time statistic. If given an invalid value, -1 is
     *         returned.
     */
    public long getLoadTime(int which) {
        return (which >= ARRSIZE || which < LOW) ? -1L : loadTime[which];
    }

    /**
     * Get the Create Time statistic corresponding to value which is one
     * of three constants: LOW, AVG, HIGH
     * @return the create time statistic. If given an invalid value, -1 is
     *         returned.
     */
    public long getCreateTime(int which) {
        return (which >= ARRSIZE || which < LOW) ? -1L : createTime[which];
    }

    /**
     * @return the number of objects in the <code>Cache</code>
     */
    public int getObjectCount() {
        return objCount;
    }

    // Create/return the secondary status object used when updating the stats.
    AggregateStatus getNewStats() {
        // Created on first use and reused afterwards, so every caller gets the same secondary
        // buffer until it is replaced.
        if (newStats == null) {
            newStats = new AggregateStatus();
        }
        return newStats;
    }

    /**
     * Unlike reset(), this also drops the next link.
     */
    void clear() {
        this.reset();
        this.next = null;
    }

    /**
     * LOW starts at Long.MAX_VALUE so the first value compared against it replaces it. Priority
     * HIGH starts at Long.MIN_VALUE so a negative priority can become the high. The other HIGH
     * values start at 0, so they never report below 0. While objCount is 0, the getters return
     * these seed values.
     */
    void reset() {
        objCount = 0;
        pass = 0;
        groupsToDo = 0;
        priority[LOW] = Long.MAX_VALUE;
        priority[AVG] = 0;
        priority[HIGH] = Long.MIN_VALUE;
        accessCount[LOW] = Long.MAX_VALUE;
        accessCount[AVG] = 0;
        accessCount[HIGH] = 0;
        size[LOW] = Long.MAX_VALUE;
        size[AVG] = 0;
        size[HIGH] = 0;
        lastAccess[LOW] = Long.MAX_VALUE;
        lastAccess[AVG] = 0;
        lastAccess[HIGH] = 0;
        loadTime[LOW] = Long.MAX_VALUE;
        loadTime[AVG] = 0;
        loadTime[HIGH] = 0;
        createTime[LOW] = Long.MAX_VALUE;
        createTime[AVG] = 0;
        createTime[HIGH] = 0;
    }

    /**
     * Copies this object's counts and statistics into stats, overwriting what it held. The
     * target's groupsToDo, next and newStats are left as they were. The arrays are copied element
     * by element, so later changes here do not reach stats.
     */
    void clone(AggregateStatus stats) {
        stats.objCount = objCount;
        stats.pass = pass;
        System.arraycopy(priority, 0, stats.priority, 0, ARRSIZE);
        System.arraycopy(accessCount, 0, stats.accessCount, 0, ARRSIZE);
        System.arraycopy(size, 0, stats.size, 0, ARRSIZE);
        System.arraycopy(lastAccess, 0, stats.lastAccess, 0, ARRSIZE);
        System.arraycopy(loadTime, 0, stats.loadTime, 0, ARRSIZE);
        System.arraycopy(createTime, 0, stats.createTime, 0, ARRSIZE);
    }

    /**
     * @return a string representation of the AggregateStatus object
     */
    public String toString() {
        // Output is a "Pass n count m" line, then one line per statistic with LOW, AVG and HIGH
        // separated by spaces.
        return ( new StringBuffer("Pass ")
            .append(pass)
            .append(" count ")
            .append(objCount)
            .append("\nPriority ")
            .append(priority[LOW])
            .append(" ")
            .append(priority[AVG])
            .append(" ")
            .append(priority[HIGH])
            .append("\nAccessCount ")
            .append(accessCount[LOW])
            .append(" ")
            .append(accessCount[AVG])
            .append(" ")
            .append(accessCount[HIGH])
            .append("\nSize ")
            .append(size[LOW])
            .append(" ")
            .append(size[AVG])
            .append(" ")
            .append(size[HIGH])
            .append("\nLastAccess ")
            .append(lastAccess[LOW])
            .append(" ")
            .append(lastAccess[AVG])
            .append(" ")
            .append(lastAccess[HIGH])
            .append("\nLoadTime ")
            .append(loadTime[LOW])
            .append(" ")
            .append(loadTime[AVG])
            .append(" ")
            .append(loadTime[HIGH])
            .append("\nCreateTime ")
            .append(createTime[LOW])
            .append(" ")
            .append(createTime[AVG])
            .append(" ")
            .append(createTime[HIGH]) )
           .toString();
    }
}
