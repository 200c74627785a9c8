package oracle.ias.cache;

import oracle.ias.cache.group.Address;

/**
 * Information about one active cache of a distributed cache system, as
 * returned by <code>Cache.getActiveHostInfo()</code>.
 */
public class CacheHostInfo {

    private Address addr;

    /**
     * The address must not be null; every getter reads it.
     */
    CacheHostInfo(Address addr) {
        this.addr = addr;
    }

    public String getHostName() {
        return addr.getHostName();
    }

    public String getIPAddress() {
        return addr.getIPString();
    }

    public int getPort() {
        return addr.getPort();
    }

    /** the cache id, the member position in the group */
    public int getCacheId() {
        return addr.getPosition();
    }

    /** the user defined cache name, or null */
    public String getCacheName() {
        return addr.getCacheName();
    }

    public String toString() {
        // The cache name is appended only when one was set.
        return "Cache " + getCacheId() + " at " + addr.getString() +
            (getCacheName() != null ? " " + getCacheName() : "");
    }
}
