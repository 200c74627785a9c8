/*
 * Runs one local, memory-only cache through a short session: it opens the cache, defines a region
 * and adds two objects, then shows that a second put of an existing name is rejected while replace
 * overwrites it. It then invalidates one object and checks it is gone. Closing the cache in
 * finally releases it even when a step throws.
 */
import oracle.ias.cache.*;

/** Opens a local cache, defines a region, then puts, gets, replaces and invalidates a few objects. */
public class CacheExample {
  public static void main(String[] args) throws Exception {
    CacheAttributes attrs = new CacheAttributes(); // no diskPath: memory only, nothing left on disk
    attrs.setDistribute(false);
    // The cache must be open before any region is defined or accessed, so this call comes first.
    Cache.init(attrs);
    try {
      CacheAccess.defineRegion("fruit");
      CacheAccess fruit = CacheAccess.getAccess("fruit");
      fruit.put("apple", "red");
      fruit.put("banana", "yellow");
      System.out.println("apple = " + fruit.get("apple"));
      try {
        // "apple" is already cached, so this put is expected to throw ObjectExistsException;
        // replace below is the call that overwrites an existing object.
        fruit.put("apple", "green");
      } catch (ObjectExistsException e) {
        System.out.println("put apple again: ObjectExistsException");
      }
      System.out.println("replace apple -> " + fruit.replace("apple", "green"));
      System.out.println("apple = " + fruit.get("apple"));
      System.out.println("objects in cache = " + Cache.getObjectCount());
      fruit.invalidate("banana");
      System.out.println("banana present after invalidate = " + fruit.isPresent("banana"));
      try {
        fruit.get("banana");
      } catch (ObjectNotFoundException e) {
        System.out.println("get banana: ObjectNotFoundException");
      }
      fruit.close();
    } finally {
      Cache.close();
    }
    // This runs after Cache.close, so it prints the state of a closed cache.
    System.out.println("cache ready after close = " + Cache.isReady());
  }
}
