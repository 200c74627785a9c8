package oracle.ias.cache;

import java.util.Vector;

/**
 * A group declared in an XML configuration, with its attributes and the
 * groups and objects declared in it.
 */
class GroupDeclaration {

    private String name;
    private Attributes attrs;
    private Vector groups = new Vector();
    private Vector objects = new Vector();

    void setName(String name) {
        this.name = name;
    }

    void setAttributes(Attributes attrs) {
        this.attrs = attrs;
    }

    void addGroupDeclaration(GroupDeclaration g) {
        groups.addElement(g);
    }

    void addObjectDeclaration(ObjectDeclaration o) {
        objects.addElement(o);
    }

    /**
     * Defines the group in region under parentGroup (the region name for a
     * group directly in the region), then declares its contents. A group
     * that already exists is kept.
     */
    void declare(CacheAccess region, String parentGroup,
        boolean preloadInitiating) throws CacheException {
        try {
            // An existing group is not an error, so a configuration can be declared again; its
            // contents are still declared below.
            region.defineGroup(name, parentGroup, attrs);
        } catch (ObjectExistsException e) {
        }
        // Subgroups and objects take this group's name as parent, so the group must be defined
        // before them.
        for (int i = 0; i < groups.size(); i++) {
            ((GroupDeclaration) groups.elementAt(i)).declare(region, name,
                preloadInitiating);
        }
        for (int i = 0; i < objects.size(); i++) {
            ((ObjectDeclaration) objects.elementAt(i)).declare(region, name,
                preloadInitiating);
        }
    }

    /**
     * Each nesting level indents three more spaces.
     */
    String toString(String indent) {
        StringBuffer sb = new StringBuffer(indent + "group " + name + "\n");
        if (attrs != null) {
            sb.append(indent + "   attributes: " + attrs + "\n");
        }
        String in = indent + "   ";
        for (int i = 0; i < groups.size(); i++) {
            sb.append(((GroupDeclaration) groups.elementAt(i)).toString(in));
        }
        for (int i = 0; i < objects.size(); i++) {
            sb.append(((ObjectDeclaration) objects.elementAt(i)).toString(in));
        }
        return sb.toString();
    }
}
