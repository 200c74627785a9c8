/*
 * Pairs a cache handle with an in-use flag and a version counter; reset clears both and bumps the
 * version.
 */
package oracle.ias.cache;

class AffinityObject {
    int version;
    CacheHandle handle = null;
    boolean inUse;

    public AffinityObject() {
        this.version = 0;
        this.inUse = false;
    }
    void reset() {
        this.handle = null;
        // Each reset yields a new version number, until the int wraps on overflow.
        this.version++;
        this.inUse = false;
    }
    int getVersion() {
        return version;
    }
    CacheHandle getHandle() {
        return handle;
    }
    void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
    boolean isInUse() {
        return inUse;
    }
}
