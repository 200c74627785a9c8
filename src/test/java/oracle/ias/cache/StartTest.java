/*
 * Starts the cache's command-line programs in separate JVMs and drives the in-process local cache
 * through one put, get, replace, invalidate and close cycle. The helper run launches a main class
 * with this test's class path, feeds it a stdin script and returns the program's merged output,
 * which the tests search for expected text. The local-cache test calls Cache.init before any
 * region work and Cache.close in a finally block, so a failed assertion still shuts the cache down
 * before isReady is checked.
 */
package oracle.ias.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs start, and the basic local path of the cache runs. */
class StartTest {
  @TempDir Path dir;

  /** Runs a main class in its own JVM with the test class path; returns stdout + stderr. */
  static String run(Path dir, String input, String... args) throws Exception {
    // Three slots come before the program arguments: the java launcher, "-cp" and the class path,
    // so two arguments give a five-element command.
    String[] cmd = new String[args.length + 3];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    System.arraycopy(args, 0, cmd, 3, args.length);
    // Output goes to a file rather than a pipe, so the child cannot block on a full pipe buffer
    // while this thread waits for it to end.
    File out = dir.resolve("out.txt").toFile();
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(out).start();
    try {
      // The whole script is written and stdin is closed, so a program reading commands until end
      // of input stops even if the script has no quit.
      p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
      p.getOutputStream().close();
      // waitFor returns false after 60 s instead of throwing; the assertion turns a hang into a
      // failure, and the finally still kills the process.
      assertTrue(p.waitFor(60, TimeUnit.SECONDS), "timed out: " + Arrays.toString(args));
    } finally {
      p.destroyForcibly();
    }
    // The file is read only after the process has ended or been killed, so it holds everything the
    // child wrote.
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  void watcherAnswersItsCommands() throws Exception {
    Path cfg = dir.resolve("w.properties");
    Files.write(cfg, ("diskPath = " + dir.resolve("disk") + "\nmaxObjects = 77\n").getBytes());
    // Two runs: null passes no -config argument and shows the built-in defaults; the second run
    // reads the properties file written above.
    for (String config : new String[] {null, "-config=" + cfg}) {
      String out = config == null
          ? run(dir, "help\nlc\nlo 0\nget config 0\nset severity=7 0\nfoo\nquit\n", "oracle.ias.cache.CacheWatchUtil")
          : run(dir, "get config 0\nquit\n", "oracle.ias.cache.CacheWatchUtil", config);
      assertTrue(out.startsWith("cache> "), out);
      if (config == null) {
        assertTrue(out.contains("help or ? : Display this help"), out);
        assertTrue(out.contains("Current coordinator:"), out);
        assertTrue(out.contains("[oracle_java_cache_service]"), out);
        assertTrue(out.contains("distribute = false"), out);
        // The severity is expected to move from 4, its value before the set, to 7.
        assertTrue(out.contains("set logger severity, old=4, new=7"), out);
        assertTrue(out.contains("unknown command: foo"), out);
      } else {
        assertTrue(out.contains("max objects = 77"), out);
        assertTrue(out.contains("diskPath = " + dir.resolve("disk")), out);
      }
    }
  }

  @Test
  void localCacheBasicPath() throws Exception {
    CacheAttributes ca = new CacheAttributes();
    ca.setLogFileName(dir.resolve("cache.log").toString());
    Cache.init(ca);
    try {
      assertTrue(Cache.isReady());
      CacheAccess.defineRegion("start");
      CacheAccess acc = CacheAccess.getAccess("start");
      acc.put("a", "1");
      acc.put("b", "2");
      assertEquals("1", acc.get("a"));
      // put on a key that already exists throws; replace is the call that overwrites.
      assertThrows(ObjectExistsException.class, () -> acc.put("a", "x"));
      acc.replace("a", "3");
      assertEquals("3", acc.get("a"));
      // The count stays 2 after replacing "a", so replace does not add an object.
      assertEquals(2, Cache.getObjectCount());
      acc.invalidate("b");
      assertThrows(ObjectNotFoundException.class, () -> acc.get("b"));
      acc.close();
      // Once the handle is closed it rejects further use, although the object itself was not
      // invalidated.
      assertThrows(InvalidHandleException.class, () -> acc.get("a"));
    } finally {
      Cache.close();
    }
    assertFalse(Cache.isReady());
  }

  @Test
  void diskCacheAndConfiguratorStart() throws Exception {
    Path bucket = dir.resolve("b/7");
    Files.createDirectories(bucket);
    // DiskCache gets the parent directory and the bucket name "7" as separate arguments; the
    // bucket directory is created first.
    String out = run(dir, "", "oracle.ias.cache.DiskCache", dir.resolve("b").toString(), "7");
    assertTrue(out.contains("dumping diskcache"), out);
    Path xml = dir.resolve("c.xml");
    Files.write(xml, ("<cache-configuration><max-objects>321</max-objects>"
        + "<logging><location>" + dir.resolve("c.log") + "</location></logging></cache-configuration>").getBytes());
    out = run(dir, "", "oracle.ias.cache.Configurator", xml.toString());
    // The max-objects value from the XML file must show up in the printed configuration.
    assertTrue(out.contains("max objects = 321,"), out);
  }
}
