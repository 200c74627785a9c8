package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads an object into the cache when a get finds no value. Subclasses need a
 * public no-arg constructor. The handle passed to load identifies the request;
 * pass it back to the helper methods below.
 */
public abstract class CacheLoader {

    /**
     * Creates the object for the request identified by handle.
     * @param handle the request, for use with the helper methods
     * @param args the arguments given to get or preLoad
     * @return the object to cache
     */
    public abstract Object load(Object handle, Object args) throws CacheException;

    /**
     * Looks for the object in the other caches of the cluster.
     * @param timeout wait for the answers at most this many milliseconds
     */
    public Object netSearch(Object handle, int timeout) throws CacheException {
        // Returns the object found in another cache of the cluster.
        return ((CacheHandle) handle).netSearch(timeout);
    }

    /**
     * Looks for the object in the other caches of the cluster.
     * @param refresh true to look in the cache that holds the newest version
     */
    public Object netSearch(Object handle, int timeout, boolean refresh)
        throws CacheException {
        return ((CacheHandle) handle).netSearch(timeout, refresh);
    }

    /**
     * Gets the object from the given remote cache.
     */
    public Object getFromRemote(Object handle, CacheAddress addr, int timeout)
        throws CacheException {
        return ((CacheHandle) handle).getFromRemote(addr, timeout, false);
    }

    /**
     * Makes the object a stream object. Write its bytes to the stream and
     * return the stream from load; get then returns an InputStream.
     */
    public OutputStream createStream(Object handle) throws CacheException {
        return ((CacheHandle) handle).createStream();
    }

    /**
     * Makes the object a disk object. Write the returned file and return it
     * from load.
     */
    public File createDiskObject(Object handle) throws CacheException {
        // The disk-only flag is set before the file is created, so it stays set even if
        // getDiskFile throws.
        CacheHandle h = (CacheHandle) handle;
        h.slot.state |= CacheInternal.OBJECT_DISKONLY;
        try {
            return h.getDiskFile();
        } catch (IOException ex) {
            // The IOException is returned as a CacheException.
            throw CacheInternal.exceptionHandler(ex);
        }
    }

    /**
     * Makes the object a disk object whose file name ends with extension.
     */
    public File createDiskObject(Object handle, String extension)
        throws CacheException {
        ((CacheHandle) handle).slot.extension = extension;
        // The extension is set first so that the file name created includes it.
        return createDiskObject(handle);
    }

    /**
     * @return the name of the object being loaded
     */
    public Object getName(Object handle) {
        return ((CacheHandle) handle).getName();
    }

    /**
     * Sets the attributes of the object being loaded.
     */
    public void setAttributes(Object handle, Attributes attr)
        throws CacheException {
        // An IOException while applying the attributes is rethrown as a CacheException.
        try {
            ((CacheHandle) handle).setAttributes(attr);
        } catch (IOException ex) {
            throw CacheInternal.exceptionHandler(ex);
        }
    }

    /**
     * @return true if the load was started by a request from a remote cache
     */
    public boolean isRemoteRequest(Object handle) {
        // True when the load was started by a request from another cache.
        return ((CacheHandle) handle).isRemoteRequest();
    }

    /**
     * Logs e and returns it as a CacheException carrying msg.
     */
    public CacheException exceptionHandler(String msg, Exception e) {
        // The caller must throw the returned exception; this method only builds and logs it.
        return CacheInternal.exceptionHandler(msg, e);
    }

    /**
     * Writes msg to the cache log.
     */
    public void log(String msg) {
        CacheInternal.log(msg);
    }
}
