package oracle.ias.cache;

import java.util.Properties;

/**
 * A class named in an XML declaration (a loader, listener, policy or cached
 * object) that implements Declarable gets the declared parameters through
 * init after it is created.
 */
public interface Declarable {

    /**
     * Called once, after creation, with the parameters from the declaration.
     */
    void init(Properties props);
}
