/*
 * Starts three cache JVMs that share one disk directory and checks the global disk they build
 * there. Records saved by one member become readable by another. An invalidated record loses its
 * file after a reference check. When the leader dies, leadership of the disk passes to the next
 * member. A member with a tiny disk size triggers a cleaning round. Members are driven through
 * DistMember's line commands, and results are read from their log files and from the shared
 * directory by polling rather than by waiting on events.
 */
package oracle.ias.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The distributed disk cache of members sharing one disk path on 127.0.0.1. */
class DistDiskTest {
  /**
   * JUnit gives each test a fresh directory holding the configs, the logs and the shared "disk"
   * location.
   */
  @TempDir Path dir;

  /** data files in the global disk directory */
  long files() throws Exception {
    // Files.walk fails if the global directory does not exist yet, so this is only called after a
    // member has saved something.
    try (Stream<Path> s = Files.walk(dir.resolve("disk/diskCache/global"))) {
      // Only regular files directly inside a directory named "2" are counted, so other files under
      // the global directory do not change the totals asserted below.
      return s.filter(p -> Files.isRegularFile(p) && p.getParent().getFileName().toString().equals("2")).count();
    }
  }

  /**
   * Reads the member's whole log on every call, so a line logged at any earlier time still
   * matches.
   */
  boolean logged(String name, String text) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(name + ".log"))).contains(text);
  }

  static void await(Callable<Boolean> c, String what) throws Exception {
    // Up to 60 tries with 500 ms pauses, about 30 seconds in all.
    for (int i = 0; i < 60 && !c.call(); i++) {
      Thread.sleep(500);
    }
    // One last check after the loop, so the failure message names the condition that never held.
    assertTrue(c.call(), what);
  }

  @Test
  void globalDiskLeaderMapAndReferences() throws Exception {
    int port = DistMember.freePort();
    for (String n : new String[] {"a", "b", "d"}) {
      // The same discovery port and the same "disk" location for all three members are what make
      // them share one global disk.
      DistMember.config(dir, n, port, "disk", "", "<clean-interval>2</clean-interval><ping-interval>1</ping-interval>");
    }
    // Only d gets a disk size of 1; this string replace depends on config writing
    // "</location></persistence>" with nothing in between.
    Files.write(dir.resolve("d.xml"), new String(Files.readAllBytes(dir.resolve("d.xml")))
        .replace("</location></persistence>", "</location><disksize>1</disksize></persistence>").getBytes());
    // b and d stay null until started, so the finally block kills only members that exist.
    DistMember a = DistMember.start(dir, "a"), b = null, d = null;
    try {
      b = DistMember.start(dir, "b");
      for (DistMember m : new DistMember[] {a, b}) {
        assertEquals("ok", m.cmd("region r D"));
      }
      assertEquals("ok", a.cmd("put r k1 v1 DP"));
      assertEquals("ok", a.cmd("save r k1"));
      assertEquals("ok", a.cmd("put r k2 v2 DP"));
      assertEquals("ok", a.cmd("save r k2"));
      // The lambda needs an effectively final copy of b.
      DistMember bb = b;
      await(() -> bb.cmd("present r k2").equals("true"), "k2 loaded from the global disk");
      assertEquals(2, files());
      assertEquals("ok", a.cmd("invalidate r k1"));
      await(() -> files() == 1, "k1 freed after the reference check");
      assertTrue(logged("a", "Became disk leader: uid=0"));
      a.kill();
      await(() -> logged("b", "Became disk leader: uid=1"), "b leads");
      assertEquals("v2", b.cmd("get r k2"));

      d = DistMember.start(dir, "d");
      assertEquals("ok", d.cmd("region r D"));
      // "big" puts and saves a 300 KB byte array with the DP flags, so four of them go well past
      // d's disk size of 1.
      for (int i = 0; i < 4; i++) {
        assertEquals("ok", d.cmd("big r b" + i + " 300"));
      }
      for (int i = 0; i < 4; i++) {
        String r = b.cmd("get r b" + i);
        // A byte array prints as "[B@…", so this shows b fetched the array itself rather than an
        // error string.
        assertTrue(r.startsWith("[B@"), r);
      }
      await(() -> logged("d", "cleanGlobalDisk freed"), "global disk cleaned after the disk map round");
      // Fewer than five files means at least one of the five saved records (k2 and b0 to b3) lost
      // its file.
      await(() -> files() < 5, "freed records' files removed");
    } finally {
      for (DistMember m : new DistMember[] {a, b, d}) {
        if (m != null) {
          m.kill();
        }
      }
    }
  }
}
