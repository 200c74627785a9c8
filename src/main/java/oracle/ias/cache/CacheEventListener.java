package oracle.ias.cache;

import java.util.EventListener;

/**
 * Receives the cache events registered with Attributes.setCacheEventListener.
 */
public interface CacheEventListener extends EventListener {

    /**
     * Called with an event whose id is one of the CacheEvent constants.
     */
    void handleEvent(CacheEvent ev);
}
