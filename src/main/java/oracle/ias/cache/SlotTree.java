package oracle.ias.cache;

/**
 * Binary tree of Element nodes kept in an array and linked by index. Keys below a node go under
 * lt, equal or greater keys under gte, so equal keys form a chain along gte. Id 0 is never handed
 * out and serves as the empty link, so writes made through a 0 link land on tree[0].
 */
class SlotTree {

    Element[] tree;

    /**
     * Stack of free element ids, sized to treesize so every id fits at once; tstack is -1 when the
     * stack is empty.
     */
    int[] freeSlots;

    int tstack;   /* top of freeSlots */

    int treesize;

    int root;
    int prev;

    int allocsize;

    public SlotTree(int alctSize) {
        tree = new Element[alctSize];
        allocsize = alctSize;
        tstack = -1;
        treesize = 0;
        root  = 0;
        prev = 0;
    }

    /*
     * Find the element in the tree with the given tag that matches the name
     * and either the region number or the qualifier. Elements in the tree
     * begin at 1; element 0 marks an empty link.
     * When nothing is found, prev holds the last visited node for insertElement.
     */
    Element findElement(int tag, Object objname, String qualifier, int global,
                        boolean flag) {
        Element elem  = null;
        Mdslot  mdslot = null;
        Object  slotName  = null;
        String  slotQualifier  = null;
        int     next;
        int     eid;

        next = root;
        eid  = 0;

        /* Exit quickly when the tree has no nodes */
        if (root == eid) {
            prev = eid;
            return null;
        }
        elem = tree[next];
        for(; next != eid; ) {
            for(; next != eid && elem.key != tag; ) {
                prev = next;
                if(tag < elem.key) {
                    next = elem.lt;
                } else {
                    next = elem.gte;
                }
                elem = tree[next];
            }
            if(next == eid) {
                break;
            }
            for(; next != eid && elem.key == tag;) {
                mdslot = elem.slot;
                slotName = mdslot.name;
                slotQualifier = mdslot.qualifier;

                /* overflow state must match the requested one */
                if(flag == ((mdslot.state & CacheInternal.OBJECT_LOADER) != 0)) {
                    // A nonzero global with a nonzero slot region matches on region and name;
                    // otherwise qualifier and name decide.
                    if((global != eid && mdslot.regionNumber != eid)) {
                        if((mdslot.regionNumber == global) && (slotName.equals(objname))) {
                            prev = eid;
                            return elem;
                        }
                    } else {
                        if((slotQualifier.equals(qualifier)) && (slotName.equals(objname))) {
                            prev = eid;
                            return elem;
                        }
                    }
                }
                // prev follows the equal-key chain, so a failed search leaves it on the last
                // equal-key node and insertElement adds the new element after it.
                prev = next;
                next = elem.gte;  /* Go to next node in chain if any. */
                elem = tree[next];
            }
        }
        return null;
    }

    /* Insert element into the tree below the node left in prev by findElement. */
    /* Find and insert must be done atomically. */
    void insertElement(Element elem) {
        Element elem1;
        int     next;
        int     eid;
        int     tag;

        eid = elem.elid;
        tag = elem.key;
        next = prev;

        // A prev key at or below tag puts elem between prev and its gte child, otherwise between
        // prev and its lt child; elem's other link is expected to be 0. A prev of 0 makes elem the
        // root.
        if(next != 0) {
            elem1 = tree[next];
            if(elem1.key <= tag) {
                elem.gte = elem1.gte;
                // When the child link is 0 this sets tree[0].parent, which removeElement clears.
                tree[elem.gte].parent = eid;
                elem1.gte = eid;
            } else {
                elem.lt = elem1.lt;
                tree[elem.lt].parent = eid;
                elem1.lt = eid;
            }
        } else {
            root = eid;
        }
        elem.parent = next;
        // Reset so that the next insert needs a fresh findElement.
        prev = 0;
    }

    /* Remove the element with the given id from the tree. */
    void removeElement(int eid) {
        Element zeroNode;
        Element elem1;
        Element elem2;
        int     next;

        elem1 = tree[eid];
        elem2 = tree[elem1.parent];

        // For the root, tree[0] stands in as parent: its link on the child's side is pointed at
        // eid so the relinking below runs as for any other node, and the new root gets parent 0.
        if(elem1.parent == 0) {
            if(elem1.lt == 0) {
                root = elem1.gte;
                elem2.gte = eid;
            } else {
                root = elem1.lt;
                elem2.lt = eid;
            }
        }
        if(elem2.lt == eid) {
            if((elem1.lt != 0)) {
                /* the lt child takes the removed element's place */
                elem2.lt = elem1.lt;
                elem2 = tree[elem1.lt];
                elem2.parent = elem1.parent;
                // Order holds because every key under the lt child's gte is below the removed key,
                // and every key in the gte subtree is at or above it, so that subtree fits left of
                // the gte subtree's smallest node.
                if(elem1.gte != 0) {
                    /* find the left-most node of the gte subtree and hang
                       the gte subtree of the lt child below it. */
                    next = elem1.gte;
                    elem2 = tree[next];
                    while(elem2.lt != 0) {
                        next = elem2.lt;
                        elem2 = tree[next]; // NB rebinds elem2.
                    }

                    // Read the lt child's gte link before it is overwritten below.
                    elem2.lt = tree[elem1.lt].gte;
                    tree[elem2.lt].parent = next;

                    tree[elem1.lt].gte = elem1.gte;
                    tree[elem1.gte].parent = elem1.lt;
                }
            } else {  // elem.lt == 0
                elem2.lt = elem1.gte;
                tree[elem1.gte].parent = elem1.parent;
            }
        } else if(elem2.gte == eid) {
            if((elem1.gte != 0)) {
                /* the gte child takes the removed element's place */
                elem2.gte = elem1.gte;
                elem2 = tree[elem1.gte];
                elem2.parent = elem1.parent;
                if(elem1.lt != 0) {
                    /* find the right-most node of the lt subtree and hang
                       the lt subtree of the gte child below it. */
                    next = elem1.lt;
                    elem2 = tree[next];
                    while(elem2.gte != 0) {
                        next = elem2.gte;
                        elem2 = tree[next]; // NB rebinds elem2.
                    }
                    elem2.gte = tree[elem1.gte].lt;
                    tree[elem2.gte].parent = next;

                    tree[elem1.gte].lt = elem1.lt;
                    tree[elem1.lt].parent = elem1.gte;
                }
            } else {  // elem.gte == 0
                elem2.gte = elem1.lt;
                tree[elem1.lt].parent = elem1.parent;
            }
        }
        // tree[0] has taken stray writes through empty links; clearing it and the removed element
        // lets the element be inserted again with empty links.
        zeroNode = tree[0];

        /* Clear the links of element 0 and of the removed element. */
        zeroNode.parent = 0;
        zeroNode.lt      = 0;
        zeroNode.gte     = 0;
        elem1.parent = 0;
        elem1.lt      = 0;
        elem1.gte     = 0;
    }

    /**
     * Frees the slot and pushes the id; tree links are left as they are. An id must not be pushed
     * again while already free, as the stack holds exactly treesize ids.
     */
    void freeElement(int eid) {
        Element elem;

        elem = tree[eid];
        if(elem.slot != null) {
            elem.slot.free();
        }
        freeSlots[++tstack] = eid;
    }

    Element getElement(int id) {
        return tree[id];
    }

    Element getFreeElement() {
        Element[] array;
        int     eid;
        int     j;

        // Grows only when the stack is empty, so the new freeSlots array can drop the old one.
        // With allocsize 4 the first growth makes ids 0 to 3 with freeSlots [3,2,1,0]; 0 is on top
        // and skipped, so 1 is returned. The next growth adds ids 4 to 7 and returns 4. allocsize
        // must be at least 2, since id 0 alone would leave nothing to hand out.
        if(tstack < 0) {
//        resize & allocate elements
            j = treesize;
            treesize = treesize + allocsize;
            freeSlots = new int[treesize];
            array = new Element[treesize];
            System.arraycopy(tree, 0, array, 0, j);
            tree = array;
            tstack = allocsize - 1;
            for(eid = tstack; eid >= 0; eid--) {
                tree[j] = new Element();
                tree[j].elid = j;
                freeSlots[eid] = j;
                j++;
            }
        }

        /* element 0 is never handed out */
        if(freeSlots[tstack] == 0) {
            tstack--;
        }
        eid = freeSlots[tstack--];
        return tree[eid];
    }

    public void dumpSlots() {
        Mdslot mdslot;
        Element  elem;

        System.out.println(" root = " + root + " prev = " + prev);
        for(int ii = 0; ii < treesize; ii++) {
            elem = tree[ii];
            mdslot = elem.slot;
            if(mdslot != null) {
                System.out.print(" id " + ii + " ");
                elem.printElement();
                mdslot.printSlot();
                System.out.println();
            }
        }
    }

    /**
     * Linear scan over every element; slots or fields that are null never match.
     */
    Element getElement(Object name, String qualifier, int instNum,
                       int mdRecNum, String fileName) {

        Element elem;
        Mdslot mdslot;

        for(int ii = 0; ii < treesize; ii++) {
            elem = tree[ii];
            mdslot = elem.slot;
            if(mdslot == null) {
                continue;
            }
            if((mdslot.qualifier != null) &&
                    (mdslot.qualifier.equals(qualifier)) &&
                    (mdslot.name != null) &&
                    ((mdslot.name).equals(name)) &&
                    (mdslot.instNum == instNum) &&
                    (mdslot.mdRecNum == mdRecNum) &&
                    ((mdslot.fileName != null) &&
                     (mdslot.fileName.equals(fileName)))) {
                return elem;
            }
        }
        return null;
    }

    /**
     * bucknum only labels the header, which is printed once and only when some element has a named
     * slot.
     */
    void dump(int bucknum) {
        Element elem;
        Mdslot mdslot;
        boolean  hdr = true;
        for(int i = 0; i < treesize; i++) {
            elem = tree[i];
            mdslot = elem.slot;
            if(mdslot == null || mdslot.name == null) {
                continue;
            }
            if(hdr) {
                CacheInternal.trace("<<< Bucket " + bucknum + " >>>");
                hdr = false;
            }
            CacheInternal.trace(" ElementId " + i + " ");
            elem.dump();
            mdslot.dump();
        }
    }
}
