package oracle.ias.cache;

/**
 * An object declared in an XML configuration: its name, attributes and,
 * optionally, the object to put into the cache.
 */
class ObjectDeclaration {

    private Object name;
    private Attributes attrs;
    private Object object;

    void setName(Object name) {
        this.name = name;
    }

    void setAttributes(Attributes attrs) {
        this.attrs = attrs;
    }

    void setObject(Object object) {
        this.object = object;
    }

    /**
     * Puts the object into group of the region, or only defines it when no
     * object is declared. An object that already exists is kept. With
     * preloadInitiating, an object with a loader is also preloaded.
     */
    void declare(CacheAccess region, String group, boolean preloadInitiating)
        throws CacheException {
        try {
            // With no declared value, only the name is defined, together with its attributes.
            if (object != null) {
                region.put(name, group, object, attrs);
            } else {
                region.defineObject(name, group, attrs);
            }
        } catch (ObjectExistsException e) {
        }
        // This runs even when the object already existed, because ObjectExistsException is
        // swallowed above. Attributes without a loader skip preloading.
        if (preloadInitiating && attrs != null && attrs.getLoader() != null) {
            region.preLoad(name, group, null);
        }
    }

    String toString(String indent) {
        // The value is printed through its toString, and attributes go on an indented line
        // beneath.
        StringBuffer sb = new StringBuffer(indent + "object " + name);
        if (object != null) {
            sb.append(" = " + object);
        }
        sb.append("\n");
        if (attrs != null) {
            sb.append(indent + "   attributes: " + attrs + "\n");
        }
        return sb.toString();
    }
}
