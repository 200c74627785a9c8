/*
 * Exercises the local disk cache. Saved, spooled and evicted objects, and objects a loader writes
 * straight to disk, end up as data files in the "2" subdirectory of a hash bucket under the
 * cache's own disk path. The tests inspect those files and the CacheInternal counters directly,
 * check cleaning under a disk quota, removal of dead and own directories, and the DiskCache.main
 * dump. Background work is checked by polling with a 20-second limit.
 */
package oracle.ias.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The disk cache of a local cache: save, spool, disk objects, quota, dirs, DiskCache.main. */
class DiskCacheTest {
  @TempDir Path dir;
  /**
   * Access to region "d"; every test calls open first to set it.
   */
  CacheAccess acc;

  /** Loader of disk-only objects ("d...") and stream objects (other names). */
  public static class DiskLoader extends CacheLoader {
    public Object load(Object h, Object args) throws CacheException {
      try {
        // Names starting with "d" become disk-only file objects; get then returns the file's path
        // as a String.
        if (String.valueOf(getName(h)).startsWith("d")) {
          File f = createDiskObject(h, ".txt");
          Files.write(f.toPath(), ("file " + getName(h)).getBytes());
          return f;
        }
        // Any other name becomes a stream object of 1000 lines, and get returns an InputStream
        // that reads them back.
        OutputStream o = createStream(h);
        for (int i = 0; i < 1000; i++) o.write(("line " + i + "\n").getBytes());
        return o;
      } catch (IOException e) {
        // IOException is converted by exceptionHandler and rethrown as a CacheException.
        throw exceptionHandler("load", e);
      }
    }
  }

  void open(int maxObjects, int diskSize, long regionFlags) throws Exception {
    CacheAttributes ca = new CacheAttributes();
    ca.setDiskPath(dir.toString());
    ca.setLogFileName(dir.resolve("cache.log").toString());
    ca.setMaxObjects(maxObjects);
    ca.setDiskSize(diskSize);
    // One-unit clean and ping intervals let background cleaning and death detection finish well
    // inside waitFor's limit.
    ca.setCleanInterval(1);
    ca.setPingInterval(1);
    Cache.init(ca);
    Attributes a = new Attributes();
    a.setFlags(regionFlags);
    CacheAccess.defineRegion("d", a);
    acc = CacheAccess.getAccess("d");
  }

  @AfterEach
  void close() {
    Cache.close();
  }

  static File bucket(Object key) throws Exception {
    // The bucket directory is hashName(key) modulo HASHSIZE under the own disk path; "" + turns
    // the number into a file name.
    return new File(CacheInternal.diskPath, "" + CacheInternal.hashName(key) % CacheInternal.HASHSIZE);
  }

  /** data files of the own disk dir and their total size */
  static long[] data() {
    // r[0] counts data files and r[1] sums their bytes; a bucket without a "2" subdirectory yields
    // null and is skipped.
    long[] r = new long[2];
    for (File b : new File(CacheInternal.diskPath).listFiles()) {
      File[] fs = new File(b, "2").listFiles();
      for (int i = 0; fs != null && i < fs.length; i++, r[0]++) r[1] += fs[i].length();
    }
    return r;
  }

  static void waitFor(java.util.function.BooleanSupplier c, String what) throws Exception {
    // Checks the condition every 100 ms and fails the assertion once 20 s have passed.
    for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(100))
      assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
  }

  void spoolOut(String key) throws Exception {
    // The spool is repeated until the in-memory object count drops below its earlier value; an
    // exception counts as not done yet.
    int n = Cache.getObjectCount();
    waitFor(() -> {
      try { acc.spool(key); Thread.sleep(50); return Cache.getObjectCount() < n; } catch (Exception e) { return false; }
    }, "spool " + key);
  }

  @Test
  void saveSpoolAndEvictionWriteToDiskAndGetReadsBack() throws Exception {
    // Limit of 10 objects, and SPOOL on the region so evicted objects go to disk.
    open(10, 32, Attributes.SPOOL);
    acc.put("s1", "v1");
    acc.save("s1");
    assertEquals(1, data()[0]);
    acc.defineGroup("g");
    acc.put("s2", "g", "v2");
    acc.put("s3", "g", "v3");
    // Saving group g writes both of its members, taking the file count from 1 to 3.
    acc.save("g");
    assertEquals(3, data()[0]);
    acc.put("s4", "v4");
    spoolOut("s4");
    assertEquals(4, data()[0]);
    // Thirty puts against a limit of 10 force eviction; the wait needs memory back at 10 or fewer
    // and more than four data files.
    for (int i = 0; i < 30; i++) acc.put("e" + i, "w" + i);
    waitFor(() -> CacheInternal.curObjCnt <= 10 && data()[0] > 4, "eviction to disk");
    // Spooled and evicted objects are read back from disk with their values unchanged.
    assertEquals("v4", acc.get("s4"));
    for (int i = 0; i < 30; i++) assertEquals("w" + i, acc.get("e" + i));
  }

  @Test
  void loaderMakesDiskOnlyAndStreamObjects() throws Exception {
    open(100, 32, 0);
    Attributes a = new Attributes();
    a.setLoader(new DiskLoader());
    acc.defineObject("doc", a);
    acc.defineObject("stream", a);
    String path = (String) acc.get("doc");
    // The path lies in the "2" directory of doc's bucket and ends with the suffix passed to
    // createDiskObject.
    assertTrue(path.startsWith(new File(bucket("doc"), "2").getPath()) && path.endsWith(".txt"), path);
    assertEquals("file doc", new String(Files.readAllBytes(new File(path).toPath())));
    assertEquals(path, acc.get("doc"));
    try (BufferedReader r = new BufferedReader(new InputStreamReader((InputStream) acc.get("stream")))) {
      assertEquals("line 0", r.readLine());
    }
    // The stream object is stored as exactly one data file in its bucket.
    assertEquals(1, new File(bucket("stream"), "2").list().length);
  }

  @Test
  void diskQuotaFullCleansDiskCache() throws Exception {
    open(100, 1, 0);
    assertEquals(0, Cache.getLocalDiskCacheSize());
    for (int i = 0; i < 3; i++) {
      acc.put("big" + i, new byte[400000]);
      acc.save("big" + i);
    }
    // After the three 400000-byte saves the reported disk cache size is 1.
    assertEquals(1, Cache.getLocalDiskCacheSize());
    // Waits until usage falls below the lowWater fraction of diskMaxSize.
    waitFor(() -> CacheInternal.localDiskSize < CacheInternal.diskMaxSize * CacheInternal.lowWater, "disk clean");
    long[] d = data();
    assertTrue(d[0] < 3);
    // The localDiskSize counter must equal the bytes actually on disk.
    assertEquals(CacheInternal.localDiskSize, d[1]);
    int gone = 0;
    for (int i = 0; i < 3; i++) {
      try { acc.get("big" + i); } catch (ObjectNotFoundException e) { gone++; }
    }
    // Every data file removed by cleaning makes exactly one object unreadable with
    // ObjectNotFoundException.
    assertEquals(3 - d[0], gone);
    Cache.close();
    open(100, 1, 0);
    // A reopened cache starts with no disk usage counted.
    assertEquals(0, CacheInternal.localDiskSize);
  }

  @Test
  void closeRemovesOwnDirAndDeathDetectionRemovesDeadOnes() throws Exception {
    File root = dir.resolve("diskCache").toFile();
    // The dead member's info carries a timestamp of 1000 ms after the epoch, while the live one
    // carries the current time.
    File dead = info(new File(root, "9999999901"), 1000L);
    File live = info(new File(root, "9999999902"), System.currentTimeMillis());
    open(100, 32, 0);
    File own = new File(CacheInternal.diskPath);
    acc.put("k", "v");
    acc.save("k");
    // Death detection removes only the stale directory; the live one and the own directory stay.
    waitFor(() -> !dead.exists(), "death detection");
    assertTrue(live.exists() && own.exists());
    Cache.close();
    assertFalse(own.exists());
    assertTrue(live.exists());
  }

  static File info(File d, long time) throws IOException {
    // Builds a member directory with a bucket-17 "2" subdirectory and an info file of three longs,
    // the last one a timestamp.
    new File(d, "17/2").mkdirs();
    try (RandomAccessFile r = new RandomAccessFile(new File(d, "info"), "rw")) {
      r.writeLong(0);
      r.writeLong(-1);
      r.writeLong(time);
    }
    return d;
  }

  static String diskCacheMain(File bucket) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream err = System.err;
    // DiskCache.main prints to System.err, so it is captured here and restored in finally even if
    // main throws.
    System.setErr(new PrintStream(out, true));
    try {
      DiskCache.main(new String[] {bucket.getParent(), bucket.getName()});
    } finally {
      System.setErr(err);
    }
    return out.toString();
  }

  @Test
  void diskCacheMainPrintsRecordsAndIndex() throws Exception {
    open(100, 32, 0);
    acc.put("m", "v");
    acc.save("m");
    // After destroy the bucket index holds no records, so the dump ends with rec=0 inst=0.
    acc.destroy("m");
    String out = diskCacheMain(bucket("m"));
    assertTrue(out.startsWith("dumping diskcache: \nindex of bucket ") && out.endsWith(" rec=0 inst=0\n"), out);
    acc.put("m", "v2");
    acc.save("m");
    out = diskCacheMain(bucket("m"));
    // After the object is stored again it appears as record 0 with qualifier d, and inst becomes
    // positive.
    assertTrue(out.contains(" Qualifier=d Name=m FileName=") && out.contains(" Record Number=0 ")
        && out.contains(" Status=M Storage Type=16384\n"), out);
    assertTrue(out.matches("(?s).* rec=0 inst=[1-9]\\d*\\s*"), out);
  }

  @Test
  void lockedBucketAndMissingDataFile() throws Exception {
    open(100, 32, 0);
    Attributes a = new Attributes();
    a.setLoader(new DiskLoader());
    acc.defineObject("dlocked", a);
    // A lock file in the bucket makes the load fail with the EXP_DISKLOCK message; once it is
    // deleted, the same get succeeds.
    File lock = new File(bucket("dlocked"), FileLock.LOCKFILE);
    lock.getParentFile().mkdirs();
    assertTrue(lock.createNewFile());
    CacheException e = assertThrows(CacheException.class, () -> acc.get("dlocked"));
    assertTrue(e.getMessage().contains(CacheInternal.EXP_DISKLOCK), e.getMessage());
    assertTrue(lock.delete());
    assertTrue(new File((String) acc.get("dlocked")).isFile());

    acc.put("gone", "v");
    acc.save("gone");
    spoolOut("gone");
    // Removes the spooled object's data file. The first get then fails naming
    // FileNotFoundException, and the second finds no object at all.
    for (File f : new File(bucket("gone"), "2").listFiles()) assertTrue(f.delete());
    e = assertThrows(CacheException.class, () -> acc.get("gone"));
    assertTrue(e.getMessage().contains("FileNotFoundException"), e.getMessage());
    assertThrows(ObjectNotFoundException.class, () -> acc.get("gone"));
  }
}
