/*
 * Holds one region of a parsed configuration as a tree of subregion, group and object
 * declarations, filled through the add methods. declare walks the tree depth first, defining this
 * region in the cache and then declaring its subregions, groups and objects in that order through
 * the access opened for it. toString prints the same tree, indenting each deeper level by three
 * more spaces.
 */
package oracle.ias.cache;

import java.util.Vector;

/**
 * A region declared in an XML configuration, with its attributes and the
 * regions, groups and objects declared in it.
 */
class RegionDeclaration {

    private String name;
    private Attributes attrs;
    private Vector regions = new Vector();
    private Vector groups = new Vector();
    private Vector objects = new Vector();

    void setName(String name) {
        this.name = name;
    }

    void setAttributes(Attributes attrs) {
        this.attrs = attrs;
    }

    void addRegionDeclaration(RegionDeclaration r) {
        regions.addElement(r);
    }

    void addGroupDeclaration(GroupDeclaration g) {
        groups.addElement(g);
    }

    void addObjectDeclaration(ObjectDeclaration o) {
        objects.addElement(o);
    }

    /**
     * Defines the region, as a top-level region when parent is null and as
     * a subregion of parent otherwise, then declares its contents. A region
     * that already exists is kept.
     */
    void declare(CacheAccess parent, boolean preloadInitiating)
        throws CacheException {
        // ObjectExistsException is swallowed so a region that is already defined is reused, making
        // a repeated declare harmless.
        try {
            if (parent == null) {
                CacheAccess.defineRegion(name, attrs);
            } else {
                parent.defineSubRegion(name, attrs);
            }
        } catch (ObjectExistsException e) {
        }

        // The access is looked up after defining, so it works whether this call created the region
        // or it existed already.
        CacheAccess acc = (parent == null) ? CacheAccess.getAccess(name)
            : parent.getSubRegion(name);
        try {
            for (int i = 0; i < regions.size(); i++) {
                ((RegionDeclaration) regions.elementAt(i)).declare(acc,
                    preloadInitiating);
            }
            for (int i = 0; i < groups.size(); i++) {
                ((GroupDeclaration) groups.elementAt(i)).declare(acc,
                    acc.getRegionName(), preloadInitiating);
            }
            // ObjectDeclaration.declare takes its group argument as the region name passed here.
            for (int i = 0; i < objects.size(); i++) {
                ((ObjectDeclaration) objects.elementAt(i)).declare(acc,
                    acc.getRegionName(), preloadInitiating);
            }
        } finally {
            // Closing in finally releases the access even when a nested declaration throws.
            acc.close();
        }
    }

    public String toString() {
        return toString("");
    }

    String toString(String indent) {
        StringBuffer sb = new StringBuffer(indent + "region " + name + "\n");
        if (attrs != null) {
            sb.append(indent + "   attributes: " + attrs + "\n");
        }
        // A subregion of a top-level region prints as "   region name", and its own children get
        // six spaces.
        String in = indent + "   ";
        for (int i = 0; i < regions.size(); i++) {
            sb.append(((RegionDeclaration) regions.elementAt(i)).toString(in));
        }
        for (int i = 0; i < groups.size(); i++) {
            sb.append(((GroupDeclaration) groups.elementAt(i)).toString(in));
        }
        for (int i = 0; i < objects.size(); i++) {
            sb.append(((ObjectDeclaration) objects.elementAt(i)).toString(in));
        }
        return sb.toString();
    }
}
