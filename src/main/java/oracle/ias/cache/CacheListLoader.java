package oracle.ias.cache;

/**
 * A loader that can load a list of objects in one call. When every object of
 * a loadList request has the same CacheListLoader, loadList is called once;
 * it stores each value with setObject, and load is then called for each object
 * with that value as args.
 */
public abstract class CacheListLoader extends CacheLoader {

    /**
     * Loads the objects of the list; see getNumObjects, getName(handle, i)
     * and setObject.
     * @param args the arguments given to loadList
     */
    public abstract void loadList(Object handle, Object args) throws CacheException;

    /**
     * @return the number of objects to load
     */
    public int getNumObjects(Object handle) {
        // The list ends at the first null slot or at the end of the array. For example, slots a,
        // b, null, null give 2.
        Mdslot[] list = ((CacheHandle) handle).listLoad.slotList;
        int n = 0;
        while (n < list.length && list[n] != null) {
            n++;
        }
        return n;
    }

    /**
     * @return the name of object i of the list
     */
    public Object getName(Object handle, int i) {
        // i must be below getNumObjects.
        return ((CacheHandle) handle).listLoad.slotList[i].name;
    }

    /**
     * Stores the value loaded for object i; load receives it as args.
     */
    public void setObject(Object handle, int i, Object obj) {
        ((CacheHandle) handle).listLoad.slotList[i].object = obj;
    }
}
