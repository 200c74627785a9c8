package oracle.ias.cache;

import java.util.EventObject;

/**
 * An event on a cached object, passed to a CacheEventListener. The source is
 * the object's name; the id is the listener index it was registered with.
 */
public class CacheEvent extends EventObject {

    /** The object was invalidated, for any reason. */
    public static final int OBJECT_INVALIDATED = 0;
    /** The object was updated. */
    public static final int OBJECT_UPDATED = 1;
    /** The object was updated; delivered in the updating thread. */
    public static final int OBJECT_UPDATED_SYNC = 2;
    /** The object was invalidated explicitly. */
    public static final int OBJECT_INVALIDATED_EXPLICIT = 3;
    /** The object expired (time to live or idle time). */
    public static final int OBJECT_EXPIRED = 4;
    /** The object was removed for capacity or by disk cleanup. */
    public static final int OBJECT_REMOVED = 5;

    private int id;
    private String region;
    /**
     * Transient, so a deserialized event returns null from getObject.
     */
    private transient Object object;
    /**
     * Transient, so the listener is not serialized with the event.
     */
    transient CacheEventListener listener;

    CacheEvent(int id, Object name, String region, Object object,
               CacheEventListener listener) {
        // The object's name is the event source.
        super(name);
        this.id = id;
        this.region = region;
        this.object = object;
        this.listener = listener;
    }

    /**
     * @return the event type, 0 to 5
     */
    public int getId() {
        return id;
    }

    /**
     * Same as getSource.
     */
    public Object getName() {
        return getSource();
    }

    public String getRegion() {
        return region;
    }

    /**
     * @return the cached object, or its name when the object is gone
     */
    public Object getObject() {
        return object;
    }
}
