/*
 * Starts three cache member processes on one machine, each with its own disk directory. The tests
 * drive them through text commands whose replies they compare, polling where propagation is
 * asynchronous. The tests run in a fixed order and share state: they build on the definitions made
 * at start-up, one of them recreates those definitions after a cache-wide destroy, and member c is
 * killed partway through. The last test therefore runs CacheWatchUtil against a and b only.
 */
package oracle.ias.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Three cache members on 127.0.0.1 (TCP, own disk paths) and CacheWatchUtil joined to them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DistClusterTest {
  @TempDir static Path dir;
  static DistMember a, b, c;

  @BeforeAll
  static void start() throws Exception {
    // All four configurations get the same free port, each with its own disk directory; w is used
    // only by the watcher.
    int port = DistMember.freePort();
    for (String n : new String[] {"a", "b", "c", "w"}) {
      DistMember.config(dir, n, port, "disk-" + n, "", "");
    }
    a = DistMember.start(dir, "a");
    b = DistMember.start(dir, "b");
    c = DistMember.start(dir, "c");
    define();
  }

  /** region r, groups g (synchronized) and h, synchronized object d on every member */
  static void define() throws Exception {
    for (DistMember m : new DistMember[] {a, b, c}) {
      for (String d : new String[] {"region r D", "group r g DS", "group r h D", "define r d DS"}) {
        assertEquals("ok", m.cmd(d));
      }
    }
  }

  @AfterAll
  static void stop() throws Exception {
    for (DistMember m : new DistMember[] {a, b, c}) {
      // Null when start-up failed before that member was launched.
      if (m != null) {
        m.kill();
      }
    }
  }

  /** polls a member until the command gives the expected reply (at most 20 s) */
  static void await(DistMember m, String cmd, String expected) throws Exception {
    String r = null;
    // Up to 40 attempts 500 ms apart; r keeps the last reply for the failure message.
    for (int i = 0; i < 40 && !expected.equals(r = m.cmd(cmd)); i++) {
      Thread.sleep(500);
    }
    assertEquals(expected, r, cmd);
  }

  @Test @Order(1)
  void membersJoinOneGroup() throws Exception {
    // The second number is the member count, and the first differs for each member.
    await(a, "id", "0 3");
    await(b, "id", "1 3");
    await(c, "id", "2 3");
  }

  @Test @Order(2)
  void netSearchAndUpdateBroadcast() throws Exception {
    assertEquals("ok", a.cmd("put r k v1 D"));
    // b and c never had k put on them, yet both read v1 from a.
    assertEquals("v1", b.cmd("get r k"));
    assertEquals("v1", c.cmd("get r k"));
    // replace answers with the new value, but the copies on b and c update later, hence the
    // polling.
    assertEquals("v2", a.cmd("replace r k v2"));
    await(b, "get r k", "v2");
    await(c, "get r k", "v2");
    assertEquals("ok", a.cmd("put r q w1 DR"));
    assertEquals("w1", b.cmd("get r q"));
    assertEquals("w2", a.cmd("replace r q w2"));
    // For q, after a's wait b sees w2 at once, without polling.
    assertEquals("ok", a.cmd("wait r 5000"));
    assertEquals("w2", b.cmd("get r q"));
  }

  @Test @Order(3)
  void invalidateDestroyDisableEnablePropagate() throws Exception {
    assertEquals("ok", a.cmd("put r i1 v D"));
    assertEquals("ok", a.cmd("put r i2 v D h"));
    assertEquals("v", b.cmd("get r i1"));
    assertEquals("v", b.cmd("get r i2 h"));
    // Invalidating group h on a removes i2 from b.
    assertEquals("ok", a.cmd("invalidate r h"));
    await(b, "present r i2", "false");
    assertEquals("ok", c.cmd("destroy r i1"));
    await(b, "present r i1", "false");
    // Disabling on b and enabling on c must reach the other members, for object d, group h and
    // region r in turn.
    for (String k : new String[] {"r d", "r h", "r"}) {
      assertEquals("ok", b.cmd("disable " + k));
      await(a, "disabled " + k, "true");
      assertEquals("ok", c.cmd("enable " + k));
      await(a, "disabled " + k, "false");
      await(b, "disabled " + k, "false");
    }
    a.cmd("put r i3 v D");
    assertEquals("v", c.cmd("get r i3"));
    assertEquals("ok", b.cmd("invalidate r"));
    await(c, "present r i3", "false");
    a.cmd("put r i4 v D");
    assertEquals("v", c.cmd("get r i4"));
    // cinvalidate on b clears i4 on both a and c.
    assertEquals("ok", b.cmd("cinvalidate"));
    await(a, "present r i4", "false");
    await(c, "present r i4", "false");
    a.cmd("put r i5 v D");
    assertEquals("v", b.cmd("get r i5"));
    assertEquals("ok", c.cmd("cdestroy"));
    await(a, "present r i5", "false");
    await(b, "present r i5", "false");
    // After cdestroy region r is gone, so define recreates it for the later tests.
    assertTrue(a.cmd("get r i1").contains("RegionNotFoundException"));
    define();
  }

  @Test @Order(4)
  void replaceRemoteGetAllCachedAndLoaders() throws Exception {
    // After a's remote command c returns x2 while b has no copy of x.
    assertEquals("ok", a.cmd("remote r x x2 2"));
    assertEquals("x2", c.cmd("get r x"));
    assertEquals("false", b.cmd("present r x"));
    a.cmd("put r y yv D");
    b.cmd("get r y");
    // Both a and b hold y after b's get, so all returns two copies.
    assertEquals("[yv, yv]", a.cmd("all r y"));
    for (DistMember m : new DistMember[] {a, b}) {
      // Region l exists only on a and b; both load variants find values put on a, and a missing
      // name gives ObjectNotFoundException.
      assertEquals("ok", m.cmd("region l DL"));
    }
    a.cmd("put l n nv D");
    a.cmd("put l m mv D");
    assertEquals("nv", b.cmd("load l n net"));
    assertEquals("mv", b.cmd("load l m 0"));
    assertTrue(b.cmd("load l none 0").contains("ObjectNotFoundException"));
  }

  @Test @Order(5)
  void ownershipAcrossMembers() throws Exception {
    for (String o : new String[] {"g", "d"}) {
      assertEquals(o, a.cmd("own r " + o + " 3000"));
      long t = System.nanoTime();
      // b's attempt must wait out the full 3000 ms before timing out (more than 2900 ms measured)
      // while a owns the object.
      assertEquals("! oracle.ias.cache.TimeoutException", b.cmd("own r " + o + " 3000"));
      assertTrue(System.nanoTime() - t > TimeUnit.MILLISECONDS.toNanos(2900));
      assertTrue(b.cmd("release r " + o).contains("NotOwnerException"));
      // Sends without waiting, so b's request is pending when a releases and then completes with
      // the object's name.
      b.send("own r " + o + " 20000");
      Thread.sleep(1000);
      assertEquals("ok", a.cmd("release r " + o));
      assertEquals(o, b.reply(10));
      assertEquals("ok", b.cmd("release r " + o));
    }
  }

  @Test @Order(6)
  void memberGoneWhileReplyAwaited() throws Exception {
    assertEquals("g", c.cmd("own r g 3000"));
    // a waits up to 60 s for g, which c owns.
    a.send("own r g 60000");
    Thread.sleep(1000);
    long t = System.nanoTime();
    c.kill();
    assertEquals("g", a.reply(20));
    // Killing the owner must release g to a well before a's 60 s limit runs out.
    assertTrue(System.nanoTime() - t < TimeUnit.SECONDS.toNanos(20));
    await(a, "id", "0 2");
    await(b, "id", "1 2");
  }

  @Test @Order(7)
  void watcherCommands() throws Exception {
    a.cmd("put r wk v D");
    b.cmd("get r wk");
    DistMember w = new DistMember(dir, CacheWatchUtil.class.getName(), "-config=w.xml");
    // Command script for the watcher; closing its input after writing lets it end after quit.
    String in = "lc\nlo\nlo 1 region=r object=wk sort=8\nlo sort=5\nset severity=10 1\nset severity=x\n"
        + "set timeout=5000\nset timeout=y\nget config 1\nget config\ndump\ngroupdump 0 1\nhelp\n"
        + "invalidate\ndestroy\nquit\n";
    w.p.getOutputStream().write(in.getBytes());
    w.p.getOutputStream().close();
    String out;
    try {
      out = w.output(90);
    } finally {
      w.kill();
    }
    for (String s : new String[] {"<-- this cache watcher", "Cache 1 at ", "[r]\t[wk]\t[r]\tmemory",
        "set logger severity, old=7, new=10", "unknown severity level", "Set network timeout to 5000 msec.",
        "unknown network timeout value", "diskPath = " + dir.resolve("disk-b"), "help or ? : Display this help", " invalidate finished.",
        " destroy finished."}) {
      assertTrue(out.contains(s), s + " in\n" + out);
    }
    // "distribute = true" must occur exactly four times; split with -1 keeps the trailing part,
    // giving five pieces.
    assertEquals(5, out.split("distribute = true", -1).length, out);
    for (int i = 0; i < 3; i++) {
      // Caches 0, 1 and 2 must each report a completed dump.
      assertTrue(out.matches("(?s).*Cache " + i + " at [0-9.:]+ dump completed\\.\n.*"), i + " in\n" + out);
    }
    // groupdump 0 1 covers caches 0 and 1, with cache 0's completion line directly followed by
    // cache 1's output.
    assertTrue(out.matches("(?s).*Cache 0 at [0-9.:]+ group dump completed\\.\nCache 1 at .*"), out);
    assertTrue(new String(Files.readAllBytes(dir.resolve("b.log"))).contains("Start dumping Cache content"));
    // The watcher's destroy reaches a, so wk disappears there.
    await(a, "present r wk", "false");
    b.send("quit");
    // After b quits, a is the only member left.
    await(a, "id", "0 1");
  }
}
