package oracle.ias.cache;

/**
 * The statistics of one cached object, returned by CacheAccess.getStatus.
 * The cache updates the instance in place while the object lives.
 */
public class ObjectStatus {

    long lastAccess;
    long accessCount;
    long size;
    long loadTime;
    long createTime;
    /**
     * fileSize has no public getter and is shown only by toString.
     */
    long fileSize;
    int priority;

    /**
     * Copies every field into to.
     */
    void clone(ObjectStatus to) {
        to.lastAccess = lastAccess;
        to.accessCount = accessCount;
        to.size = size;
        to.loadTime = loadTime;
        to.createTime = createTime;
        to.fileSize = fileSize;
        to.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * @return the number of times the object was read
     */
    public long getAccessCount() {
        return accessCount;
    }

    /**
     * @return the size of the object in memory, in bytes
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the time of the last access, in milliseconds since 1970
     */
    public long getLastAccessTime() {
        return lastAccess;
    }

    /**
     * @return how long the last load took, in milliseconds
     */
    public long getLoadTime() {
        return loadTime;
    }

    /**
     * @return the creation time, in milliseconds since 1970
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * One field goes on each line, fileSize included.
     */
    public String toString() {
        return new StringBuffer("Priority ").append(priority)
            .append("\nAccessCount ").append(accessCount)
            .append("\nSize ").append(size)
            .append("\nFileSize ").append(fileSize)
            .append("\nLastAccess ").append(lastAccess)
            .append("\nLoadTime ").append(loadTime)
            .append("\nCreateTime ").append(createTime).toString();
    }
}
