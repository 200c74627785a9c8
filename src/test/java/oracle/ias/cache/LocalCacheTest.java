/*
 * Tests the in-process cache through the static Cache calls and CacheAccess handles. Most tests
 * call open with a tweak to the attributes and work in region "r". @AfterEach closes the cache, so
 * each test starts with no cache open. cacheWide opens from a properties file instead of open, and
 * clonedPolicyAndAddressHash opens nothing. The later tests reach package-level internals such as
 * CacheInternal, Bucket, CacheHandleQ and TaskQ directly. Polling through await stands in for the
 * cache's background cleaner and event threads.
 */
package oracle.ias.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local cache API, then the paths of faults mended in it. */
class LocalCacheTest {
  @TempDir Path dir;
  /**
   * The handle on region "r" that open sets.
   */
  CacheAccess acc;

  /** Opens a local cache with its log and disk under the temp dir, and region "r". */
  void open(Consumer<CacheAttributes> tune) throws Exception {
    // The cache stays local, and its disk and log go under the temp directory so tests can read
    // cache.log; tune runs last so it can override any of these.
    CacheAttributes ca = new CacheAttributes();
    ca.setDistribute(false);
    ca.setDiskPath(dir.toString());
    ca.setLogFileName(dir.resolve("cache.log").toString());
    tune.accept(ca);
    Cache.init(ca);
    CacheAccess.defineRegion("r");
    acc = CacheAccess.getAccess("r");
  }

  @AfterEach
  void close() {
    // Also runs after tests that already closed the cache themselves.
    Cache.close();
  }

  interface Cond {
    boolean ok() throws Exception;
  }

  static void await(Cond c) throws Exception {
    // Checks every 50 ms and fails with "timed out" after 10 seconds; an exception from the
    // condition ends the wait at once.
    for (long end = System.currentTimeMillis() + 10000; !c.ok(); Thread.sleep(50)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }

  static List<Object> list(Enumeration e) {
    return Collections.list(e);
  }

  static Attributes loaderAttrs(CacheLoader l) {
    Attributes a = new Attributes();
    a.setLoader(l);
    return a;
  }

  /** Counts its calls and returns "L:" + name + ":" + args. */
  static class Loader extends CacheLoader {
    /**
     * Each load call counts, so tests can tell a cache hit from a reload.
     */
    final AtomicInteger calls = new AtomicInteger();

    public Object load(Object h, Object args) {
      calls.incrementAndGet();
      return "L:" + getName(h) + ":" + args;
    }
  }

  /** Cache-wide capacity policy named by class; evicts everything and counts its calls. */
  public static class CountingPolicy extends CapacityPolicy {
    /**
     * Static, so the count adds up across instances and tests; only a count above zero is
     * asserted.
     */
    static final AtomicInteger calls = new AtomicInteger();

    public boolean policy(ObjectStatus v, AggregateStatus s, long now) {
      calls.incrementAndGet();
      return true;
    }

    public boolean policy(ObjectStatus v, AggregateStatus s, long now, ObjectStatus n) {
      calls.incrementAndGet();
      return true;
    }
  }

  // cache-wide calls
  @Test
  void cacheWide() throws Exception {
    // No cache is open before Cache.open, so its attributes are not available.
    assertThrows(CacheNotAvailableException.class, Cache::getAttributes);
    Path props = dir.resolve("c.properties");
    Files.write(props, ("diskPath = " + dir + "\nlogFileName = " + dir.resolve("cache.log")
        + "\nmaxObjects = 300\n").getBytes());
    Cache.open(props.toString());
    // Keys in the properties file match the attribute names; maxObjects 300 is read back below.
    assertTrue(Cache.isReady());
    assertEquals(300, Cache.getAttributes().maxObjects);
    assertEquals("9.0.4", Cache.getVersion());
    CacheAttributes ra = new CacheAttributes();
    ra.setMaxObjects(77);
    Cache.resetAttributes(ra);
    assertEquals(77, Cache.getAttributes().maxObjects);
    CacheAccess.defineRegion("r");
    acc = CacheAccess.getAccess("r");
    CacheAccess.defineRegion("q");
    CacheAccess.getAccess("q").put("q1", "v");
    acc.put("a", "1");
    Attributes m = new Attributes();
    m.setFlags(Attributes.MEASURE);
    acc.put("b", m, "2");
    // q1, a and b make three; the region entries are not counted as objects.
    assertEquals(3, Cache.getObjectCount());
    assertTrue(Cache.getCacheSize() > 0);
    Cache.dump();
    String log = new String(Files.readAllBytes(dir.resolve("cache.log")));
    assertTrue(log.contains("Start dumping Cache content") && log.contains("name=q1 region=q"), log);
    List<String> names = new ArrayList<>();
    for (Object o : list(Cache.listCacheObjects())) {
      names.add(((CacheObjectInfo) o).name);
    }
    // Listing all cache objects includes the region entries r and q beside the objects.
    assertTrue(names.containsAll(Arrays.asList("a", "b", "q1", "r", "q")), names.toString());
    for (Object o : list(Cache.listCacheObjects("q"))) {
      assertEquals("q", ((CacheObjectInfo) o).region);
    }
    Cache.updateStats();
    // After updateStats, region r's aggregate counts a and b.
    assertEquals(2, acc.getAggregateStatus().getObjectCount());
    Cache.setLogSeverity(7);
    acc.get("a");
    // At severity 7 a plain get already writes "[Acc]" lines to the log.
    assertTrue(new String(Files.readAllBytes(dir.resolve("cache.log"))).contains("[Acc]"));
    Cache.invalidate();
    assertThrows(ObjectNotFoundException.class, () -> acc.get("b"));
    Cache.destroy();
    assertThrows(RegionNotFoundException.class, () -> CacheAccess.getAccess("q", true));
    Cache.close();
    assertFalse(Cache.isReady());
    String[] left = dir.resolve("diskCache").toFile().list();
    // list gives null if the disk directory is already gone, and either an absent or an empty
    // directory passes.
    assertTrue(left == null || left.length == 0, "local disk dir removed");
  }

  // regions
  @Test
  void regions() throws Exception {
    open(ca -> { });
    // getAccess with no name gives the default region.
    assertEquals("oracle_java_cache_service", CacheAccess.getAccess().getRegionName());
    assertEquals("r", acc.getRegionName());
    acc.defineSubRegion("s");
    // listRegions gives the short name "s", while getRegionName of the sub-region gives the full
    // path.
    assertEquals(Arrays.asList("s"), Arrays.asList(acc.listRegions()));
    CacheAccess s = acc.getSubRegion("s");
    assertEquals("r/s", s.getRegionName());
    assertEquals("r", s.getParent());
    assertEquals("r/t", acc.getSubRegion("t", new Attributes()).getRegionName());
    // The final true creates the missing regions x and x/y on the way.
    CacheAccess deep = CacheAccess.getAccess("x/y/z", new Attributes(), true);
    deep.put("k", "v");
    assertEquals("x/y", deep.getParent());
    assertEquals("v", CacheAccess.getAccess("x/y/z").get("k"));
    assertThrows(RegionNotFoundException.class, () -> CacheAccess.getAccess("nope", true));
    s.close();
    // A closed handle rejects further calls.
    assertThrows(InvalidHandleException.class, () -> s.put("k", "v"));
  }

  @Test
  void listRegionsSkipsGroupsAndObjects() throws Exception {
    open(ca -> { });
    acc.defineSubRegion("west");
    acc.defineGroup("abcdefgh");
    acc.put("obj", "v");
    // The group and the object share the region's names with "west" but are not listed as regions.
    assertEquals(Arrays.asList("west"), Arrays.asList(acc.listRegions()));
  }

  // groups, object definitions and attributes
  @Test
  void groupsAndObjects() throws Exception {
    open(ca -> { });
    Attributes ttl = new Attributes();
    ttl.setTimeToLive(100);
    acc.defineGroup("g1");
    // g2 lies inside g1, and g4 inside g3, which has a time to live of 100.
    acc.defineGroup("g2", "g1");
    acc.defineGroup("g3", ttl);
    acc.defineGroup("g4", "g3", new Attributes());
    acc.put("x", "g2", "vx");
    acc.put("y", "g4", "vy", new Attributes());
    assertEquals("vx", acc.get("x", "g2", null));
    assertEquals("vy", acc.get("y", "g4", null));
    assertEquals(100, acc.getAttributes("g3").getTimeToLive());
    acc.defineObject("d", loaderAttrs(new Loader()));
    // The defined object is loaded on first get, and null arguments give "L:d:null".
    assertEquals("L:d:null", acc.get("d"));
    Attributes ttl2 = new Attributes();
    ttl2.setTimeToLive(50);
    acc.resetAttributes("x", ttl2);
    assertEquals(50, acc.getAttributes("x").getTimeToLive());
    acc.resetAttributes(ttl2);
    assertEquals(50, acc.getAttributes().getTimeToLive());
    // an idle time alone was ignored by resetAttributes
    Attributes idle = new Attributes();
    idle.setIdleTime(7);
    acc.resetAttributes("y", idle);
    assertEquals(7, acc.getAttributes("y").getIdleTime());
  }

  // read and write
  @Test
  void readAndWrite() throws Exception {
    open(ca -> { });
    acc.put("a", "1");
    acc.defineGroup("g");
    acc.put("b", "g", "2");
    acc.put("c", new Attributes(), "3");
    Attributes nul = new Attributes();
    nul.setFlags(Attributes.ALLOWNULL);
    // ALLOWNULL lets null be stored as the value.
    acc.put("n", nul, null);
    assertNull(acc.get("n"));
    assertEquals("1", acc.get("a"));
    assertEquals("2", acc.get("b", "g", null));
    assertThrows(ObjectNotFoundException.class, () -> acc.get("miss"));
    // put refuses an existing name, while replace below both overwrites and creates a missing
    // name.
    assertThrows(ObjectExistsException.class, () -> acc.put("a", "x"));
    assertEquals("4", acc.replace("a", "4"));
    assertEquals("4", acc.get("a"));
    assertEquals("5", acc.replace("e", "5"));
    assertTrue(acc.isPresent("e"));
    assertFalse(acc.isPresent("miss"));
    List<Object> names = Arrays.asList(acc.listNames());
    assertTrue(names.containsAll(Arrays.asList("a", "c", "e", "n")), names.toString());
    assertTrue(list(acc.listObjects()).containsAll(Arrays.asList("4", "3", "5")));
    // A region without a max count reports -1; region m has one and counts its two objects.
    assertEquals(-1, acc.getCount());
    Attributes max = new Attributes();
    max.setMaxCount(10);
    CacheAccess.defineRegion("m", max);
    CacheAccess m = CacheAccess.getAccess("m");
    m.put("k1", "v");
    m.put("k2", "v");
    assertEquals(2, m.getCount());
  }

  // loading
  @Test
  void loading() throws Exception {
    open(ca -> { });
    Loader l = new Loader();
    acc.defineGroup("lg", loaderAttrs(l));
    assertEquals("L:a:arg", acc.get("a", "lg", "arg"));
    // The second get is a hit even though its arguments differ, so the loader ran only once.
    assertEquals("L:a:arg", acc.get("a", "lg", null));
    assertEquals(1, l.calls.get());
    acc.preLoad("p", "lg", null);
    await(() -> acc.isPresent("p") && l.calls.get() == 2);    // present already while loading
    acc.loadList(new Object[] {"p1", "p2", "p3"}, "lg", null);
    assertEquals("L:p3:null", acc.get("p3", "lg", null));
    // p plus p1 to p3 add four loads to the first one, giving five.
    assertEquals(5, l.calls.get(), "one load per object");
    AtomicInteger batches = new AtomicInteger();
    acc.defineGroup("bg", loaderAttrs(new CacheListLoader() {
      public void loadList(Object h, Object args) {
        batches.incrementAndGet();
        for (int i = 0; i < getNumObjects(h); i++) {
          setObject(h, i, "B:" + getName(h, i));
        }
      }

      public Object load(Object h, Object args) {
        return "single";
      }
    }));
    // With a CacheListLoader, one loadList call fills both names, and load is never used.
    acc.loadList(new Object[] {"b1", "b2"}, "bg", null);
    assertEquals("B:b2", acc.get("b2", "bg", null));
    assertEquals(1, batches.get());
    acc.defineObject("st", loaderAttrs(new CacheLoader() {
      public Object load(Object h, Object args) throws CacheException {
        try {
          java.io.OutputStream o = createStream(h);
          o.write("streamed".getBytes());
          return o;
        } catch (java.io.IOException e) {
          throw exceptionHandler("stream", e);
        }
      }
    }));
    for (int i = 0; i < 2; i++) {    // a second get gives a fresh stream
      InputStream in = (InputStream) acc.get("st");
      byte[] b = new byte[20];
      // Assumes a single read returns all eight bytes.
      assertEquals("streamed", new String(b, 0, in.read(b)));
    }
  }

  // invalidate, destroy, disable
  @Test
  void invalidateDestroyDisable() throws Exception {
    open(ca -> { });
    for (String k : new String[] {"i1", "i2", "i3", "d1", "d2", "d3"}) {
      acc.put(k, "v");
    }
    acc.invalidate("i1");
    acc.invalidate(new Object[] {"i2", "i3"});
    acc.destroy("d1");
    acc.destroy(new Object[] {"d2", "d3"});
    for (String k : new String[] {"i1", "i2", "i3", "d1", "d2", "d3"}) {
      assertFalse(acc.isPresent(k), k);
    }
    acc.defineGroup("g");
    acc.defineGroup("g2", "g");
    acc.put("x", "g2", "v");
    // Invalidating group g also reaches x in its subgroup g2.
    acc.invalidate("g");
    assertFalse(acc.isPresent("x"));
    acc.put("x", "g2", "v");
    acc.destroy("g");
    // Destroying g removes subgroup g2 as well, so putting into g2 finds no group.
    assertThrows(ObjectNotFoundException.class, () -> acc.put("y", "g2", "v"));
    Loader l = new Loader();
    acc.defineObject("lo", loaderAttrs(l));
    acc.disable("lo");
    assertTrue(acc.isDisabled("lo"));
    acc.get("lo");
    acc.get("lo");
    assertEquals(2, l.calls.get(), "a disabled object is not kept");
    acc.enable("lo");
    assertFalse(acc.isDisabled("lo"));
    acc.disable();
    assertTrue(acc.isDisabled());
    acc.enable();
    assertFalse(acc.isDisabled());
    CacheAccess sub = acc.getSubRegion("s", new Attributes());
    sub.put("s1", "v");
    // Invalidating the region reaches objects in its sub-regions.
    acc.invalidate();
    assertFalse(sub.isPresent("s1"));
    acc.destroy();
    assertThrows(RegionNotFoundException.class, () -> sub.get("s1"));
    // After destroy, both the sub-region and the parent's own handle are unusable.
    assertThrows(InvalidHandleException.class, () -> acc.get("x"));
  }

  // events on the six slots
  @Test
  void events() throws Exception {
    // A clean interval of 1 lets expiry events arrive within the await timeouts.
    open(ca -> ca.setCleanInterval(1));
    List<String> ev = Collections.synchronizedList(new ArrayList<>());
    Thread main = Thread.currentThread();
    Attributes a = new Attributes();
    // The same listener sits on slots 0 to 5 and records slot id, name and "m" when run on the
    // test thread; replacing k from here gives "2km".
    for (int i = 0; i < 6; i++) {
      a.setCacheEventListener(i, e -> ev.add(e.getId() + "" + e.getName()
          + (Thread.currentThread() == main ? "m" : "")));
    }
    acc.put("k", a, "v");
    acc.replace("k", "v2");
    assertTrue(ev.contains("2km"), "slot 2 runs in the updating thread");
    await(() -> ev.contains("1k"));
    acc.invalidate("k");
    await(() -> ev.containsAll(Arrays.asList("0k", "3k")));
    Attributes t = (Attributes) a.clone();
    // The clone keeps all six listeners, and a time to live of 1 leads to the slot 4 event for
    // "t".
    t.setTimeToLive(1);
    acc.put("t", t, "v");
    await(() -> ev.contains("4t"));
    Attributes one = new Attributes();
    one.setMaxCount(1);
    CacheAccess.defineRegion("one", one);
    CacheAccess r = CacheAccess.getAccess("one");
    r.put("c1", a, "v");
    // With a max count of 1, putting c2 evicts c1 and fires slot 5 on it.
    r.put("c2", "v");
    await(() -> ev.contains("5c1"));
  }

  // expiry and capacity
  @Test
  void expiryAndCapacity() throws Exception {
    open(ca -> {
      ca.setCleanInterval(1);
      // Forty objects as the limit, with the counting policy applied cache-wide.
      ca.setMaxObjects(40);
      ca.setCapacityPolicy(CountingPolicy.class.getName());
    });
    Attributes t = new Attributes();
    t.setTimeToLive(1);
    acc.put("t", t, "v");
    Attributes i = new Attributes();
    i.setIdleTime(1);
    acc.put("i", i, "v");
    acc.put("other", "v"); // the handle lets go of "i"
    await(() -> !acc.isPresent("t") && !acc.isPresent("i"));
    Attributes three = new Attributes();
    three.setMaxCount(3);
    CacheAccess.defineRegion("cap", three);
    CacheAccess cap = CacheAccess.getAccess("cap");
    // Priorities 10, 20, 30 and 40; the fourth put into a region of three evicts o1.
    for (int p = 1; p <= 4; p++) {
      Attributes pa = new Attributes();
      pa.setPriority(p * 10);
      cap.put("o" + p, pa, "v");
    }
    assertFalse(cap.isPresent("o1"), "the lowest priority goes first");
    assertEquals(3, cap.getCount());
    Attributes low = new Attributes();
    low.setPriority(1);
    // Priority 1 is below every object left, so none is evicted for it and the region is full.
    assertThrows(RegionFullException.class, () -> cap.put("o5", low, "v"));
    CacheAccess held = CacheAccess.getAccess("r");
    held.put("p0", "v"); // priority 0, kept referenced by this handle
    for (int k = 0; k < 36; k++) {
      if (k == 30) {
        Cache.updateStats(); // priorities now span 0 .. MAX_VALUE
      }
      acc.put("m" + k, new Attributes(), "v"); // priority MAX_VALUE
    }
    await(() -> Cache.getObjectCount() <= 35); // the high mark, 88% of 40
    assertTrue(CountingPolicy.calls.get() > 0);
  }

  // Bucket.clean: eviction stops once the size quota is met
  @Test
  void sizeLimitEvictsOnlyWhatIsNeeded() throws Exception {
    // The max size is in megabytes, so the four 250000-byte objects press against the 1 MB limit.
    open(ca -> ca.setMaxSize(1));
    Attributes m = new Attributes();
    m.setFlags(Attributes.MEASURE);
    for (int k = 0; k < 4; k++) {
      acc.put(k * 523, m, new byte[250000]); // one bucket; 4 x 250 KB passes the high mark
    }
    await(() -> Cache.getObjectCount() < 4);
    // The extra pause would let a cleaner that evicts too much go on, so exactly three remaining
    // shows it stopped after one.
    Thread.sleep(300);
    assertEquals(3, Cache.getObjectCount());
  }

  // ownership between two threads
  @Test
  void ownership() throws Exception {
    open(ca -> { });
    Attributes sync = new Attributes();
    sync.setFlags(Attributes.SYNCHRONIZE);
    acc.defineObject("lock", sync);
    // getOwnership returns the name of the object it now owns.
    assertEquals("lock", acc.getOwnership("lock", 3000));
    ExecutorService ex = Executors.newSingleThreadExecutor();
    try {
      // The other thread uses its own handle and closes it in finally.
      java.util.concurrent.Callable<Object> other = () -> {
        CacheAccess o = CacheAccess.getAccess("r");
        try {
          Object owner = o.getOwnership("lock", 3000);
          o.releaseOwnership("lock", 0);
          return owner;
        } catch (TimeoutException e) {
          // The TimeoutException is returned rather than thrown, so the assertion can check its
          // type.
          return e;
        } finally {
          o.close();
        }
      };
      // While this thread holds the lock, the other thread's 3-second wait times out.
      assertTrue(ex.submit(other).get(20, TimeUnit.SECONDS) instanceof TimeoutException);
      acc.releaseOwnership("lock", 0);
      // After the release, the other thread gets the lock and gives it back.
      assertEquals("lock", ex.submit(other).get(20, TimeUnit.SECONDS));
    } finally {
      ex.shutdownNow();
    }
    acc.waitForResponse(100);
    acc.cancelResponse();
  }

  // pools
  @Test
  void pools() throws Exception {
    open(ca -> { });
    AtomicInteger made = new AtomicInteger();
    PoolInstanceFactory f = new PoolInstanceFactory() {
      public Object createInstance() {
        return "inst" + made.getAndIncrement();
      }
    };
    // A pool with 1 and 2 as its last arguments; the call with 3 and 2 below is rejected.
    acc.createPool("pool", f, null, 1, 2);
    assertThrows(InvalidArgumentException.class, () -> acc.createPool("bad", f, null, 3, 2));
    PoolAccess p = acc.getPool("pool");
    Object i0 = p.get();
    // The first instance came at creation, so the first get returned it and this one makes inst1.
    assertEquals("inst1", p.get());
    // With two instances out, the pool refuses a third.
    assertThrows(CacheFullException.class, p::get);
    p.returnToPool(i0);
    // A returned instance is handed out again.
    assertEquals(i0, p.get());
    p.close();
    acc.put("plain", "v");
    assertThrows(NotAPoolException.class, () -> acc.getPool("plain"));
  }

  // statistics; netSearchList: getAllCached on a local cache
  @Test
  void statistics() throws Exception {
    open(ca -> { });
    Attributes m = new Attributes();
    m.setFlags(Attributes.MEASURE);
    acc.put("s", m, new int[100]);
    ObjectStatus st = acc.getStatus("s"); // the live status
    long n = st.getAccessCount();
    acc.get("s");
    assertEquals(n + 1, st.getAccessCount());
    // More than the 400 bytes of the int array; MEASURE is what makes the size measured.
    assertTrue(st.getSize() > 400);
    acc.defineGroup("g");
    acc.put("g1", "g", "v");
    acc.put("g2", "g", "v");
    Cache.updateStats();
    assertEquals(2, acc.getAggregateStatus("g").getObjectCount());
    assertTrue(acc.getAggregateStatus().getObjectCount() >= 1);
    // On a local cache getAllCached gives a list with the local value only.
    assertEquals(Arrays.asList("v"), acc.getAllCached("g1", 1000));
  }

  // Bucket.findSlot: a read marks the object active, so the disk cleaner keeps it
  @Test
  void diskCleanerKeepsObjectsJustRead() throws Exception {
    open(ca -> { });
    acc.put("k", "v");
    acc.save("k");
    // The bucket for "k" is picked by hashName modulo 523, the size of the internal hash table.
    Bucket b = CacheInternal.hashtab[CacheInternal.hashName("k") % 523];
    // Clears the bucket's marks, so only the get that follows marks k active.
    b.resetmaps();
    acc.get("k");
    acc.put("other", "v"); // the handle lets go of "k"
    // Runs the disk cleaner directly instead of waiting for its interval.
    b.cleanLocalDisk();
    assertTrue(acc.isPresent("k"));
  }

  // MB products in int; BitMap(int[]) sign extension
  @Test
  void megabytesAndBitMap() throws Exception {
    open(ca -> {
      ca.setMaxSize(4096);
      ca.setDiskSize(4096);
    });
    // 4096 << 20 is 4294967296, beyond int range, so the expected value is computed as a long.
    assertEquals(4096L << 20, CacheInternal.cacheMaxSize);
    assertEquals(4096L << 20, CacheInternal.diskMaxSize);
    CacheAttributes ra = new CacheAttributes();
    ra.setMaxSize(2048);
    ra.setDiskSize(2048);
    Cache.resetAttributes(ra);
    assertEquals(2048L << 20, CacheInternal.cacheMaxSize);
    assertEquals(2048L << 20, CacheInternal.diskMaxSize);
    BitMap bm = new BitMap(new int[] {1, -1});
    // Word 0 holds 1 but bit 0 is clear and bit 31 is set, so bits count from the high end of each
    // word; word 1's -1 sets bits 32 to 63.
    assertFalse(bm.testBit(0));
    assertTrue(bm.testBit(31) && bm.testBit(32) && bm.testBit(63));
  }

  // a cloned policy survives reset; equal CacheAddresses hash alike
  @Test
  void clonedPolicyAndAddressHash() throws Exception {
    Attributes a = new Attributes();
    CapacityPolicy p = new CountingPolicy();
    a.setCapacityPolicy(p);
    Attributes b = new Attributes();
    b.reset((Attributes) a.clone());
    // Resetting from a clone keeps the very same policy instance.
    assertSame(p, b.getCapacityPolicy());
    java.net.InetAddress ip = java.net.InetAddress.getByName("127.0.0.1");
    // A HashSet keeps one entry only if the two equal addresses also have equal hash codes.
    assertEquals(1, new java.util.HashSet<>(Arrays.asList(new CacheAddress(ip, 7000),
        new CacheAddress(ip, 7000))).size());
  }

  // defining an existing region gives the pooled handle back
  @Test
  void defineExistingRegionReleasesHandle() throws Exception {
    open(ca -> { });
    CacheHandle h = CacheHandleQ.getHandle();
    // Releasing puts h back into the handle pool.
    CacheHandleQ.releaseHandle(h);
    assertThrows(ObjectExistsException.class, () -> CacheAccess.defineRegion("r"));
    // The failed define must return the handle it took, so the next getHandle gives h again.
    assertSame(h, CacheHandleQ.getHandle());
  }

  // a group message taken after close still ends its delivery
  @Test
  void taskAfterCloseEndsDelivery() throws Exception {
    open(ca -> { });
    Cache.close();
    TaskQ q = TaskQ.getInstance();
    q.enqueue(new oracle.ias.cache.group.GroupMessage(1, null)); // a view change
    // The view change is run after close, on a cache no longer open.
    q.getTask().execute();
    // A false flag means the view-change delivery was ended.
    assertFalse(q.dViewChange);
  }

  /** references held on the objects of region "r", by name */
  static java.util.Map<Object, Integer> refs() {
    java.util.Map<Object, Integer> m = new java.util.HashMap<>();
    for (Object o : list(Cache.listCacheObjects("r"))) {
      // Entries with the same name have their reference counts summed.
      m.merge(((CacheObjectInfo) o).name, ((CacheObjectInfo) o).refcount, Integer::sum);
    }
    return m;
  }

  // invalidate/disable/enable of a defined name or a missing one, and a
  // refused or timed-out getOwnership, hold no reference afterwards (summed per name)
  @Test
  void manipulationAndOwnershipReleaseWhatTheyFind() throws Exception {
    open(ca -> { });
    acc.defineObject("a", new Attributes());
    acc.invalidate("a");
    acc.disable("a");
    acc.enable("a");
    acc.invalidate("missing");
    // "a" has no SYNCHRONIZE flag, so ownership is refused at once.
    assertThrows(ObjectNotSynchronizedException.class, () -> acc.getOwnership("a", 3000));
    acc.put("a", "v");
    acc.disable("a");
    Attributes sync = new Attributes();
    sync.setFlags(Attributes.SYNCHRONIZE);
    acc.defineObject("lock", sync);
    acc.getOwnership("lock", 3000);
    ExecutorService ex = Executors.newSingleThreadExecutor();
    try {
      assertTrue(ex.submit(() -> {
        CacheAccess o = CacheAccess.getAccess("r");
        try {
          return o.getOwnership("lock", 3000);
        } catch (TimeoutException e) {
          return e;
        } finally {
          o.close();
        }
      }).get(20, TimeUnit.SECONDS) instanceof TimeoutException);
    } finally {
      ex.shutdownNow();
    }
    acc.releaseOwnership("lock", 0);
    java.util.Map<Object, Integer> r = refs();
    // None of the calls above may leave a reference on "a", on region "r" or on "lock".
    assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(r.get("a"), r.get("r"), r.get("lock")));
  }

  // a loader's not-found, looked up without a group, stays not found
  @Test
  void missWithoutGroupIsNotFound() throws Exception {
    open(ca -> { });
    acc.defineObject("none", loaderAttrs(new CacheLoader() {
      public Object load(Object h, Object args) throws CacheException {
        throw new ObjectNotFoundException("none");
      }
    }));
    CacheHandle h = CacheHandleQ.getHandle();
    try {
      // locateObject is called with a null group, so the loader's ObjectNotFoundException must
      // come through as the same exception.
      assertThrows(ObjectNotFoundException.class, () -> h.locateObject("none", "r", null, null));
    } finally {
      CacheHandleQ.releaseHandle(h);
    }
  }

  // maxObjects 0 sets no object limit, and the cleaner keeps what was put
  @Test
  void zeroObjectLimitIsUnlimited() throws Exception {
    open(ca -> ca.setMaxObjects(0));
    acc.put("k", "v");
    // Runs a cleaning pass directly; with no object limit it must keep k.
    CacheInternal.cleanCache(false);
    assertEquals("v", acc.get("k"));
  }
}
