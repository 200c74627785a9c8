package oracle.ias.cache;

/**
 * Description of one cached object, region or group, as listed by
 * <code>Cache.listCacheObjects()</code> and shown by CacheWatchUtil.
 */
public class CacheObjectInfo {

    public String region;
    public String name;
    public String group;
    /** kind of entry: region, group, disk, stream or memory */
    public String type;
    /** expiration time, or "none" */
    public String expire;
    /**
     * False when the object has been invalidated.
     */
    public boolean valid;
    /** lock state of a synchronized object */
    public String ownerInfo;
    /**
     * Number of current references to the object.
     */
    public int refcount;
    public int accesses;

    public CacheObjectInfo() {
    }
}
