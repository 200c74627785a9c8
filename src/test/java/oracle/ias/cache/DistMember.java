/*
 * Plays both sides of the distributed tests. The static side runs in a child JVM: main opens the
 * cache, then run turns each space-separated input line into one cache call, and main prints the
 * result as one "= " line. The instance side starts such a JVM with the test class path and a
 * reader thread. That thread sorts output lines into a reply queue and a buffer for everything
 * else. cmd sends one line and takes the next reply. Commands must therefore strictly alternate
 * with replies, or later calls will read replies that belong to earlier commands. config and
 * freePort prepare the XML file and discovery port the child reads.
 */
package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A cache member for the Dist*Test tests. main runs in its own JVM: it opens the
 * cache with the XML file args[0], prints "= ready <cacheId>", then runs one
 * command a line from stdin and prints "= <result>" or "= ! <exception>".
 * The instance side starts and drives such a JVM from a test.
 */
public class DistMember {

  /**
   * Handles cached by region name for the life of this JVM; "region" drops its entry so a
   * redefined region gets a fresh handle on next use.
   */
  static Map<String, CacheAccess> regions = new HashMap<>();

  /** a loader: "net" searches the others, "disk"/"stream" make file objects, a number asks that member */
  public static class Loader extends CacheLoader {
    /**
     * Chooses by the string form of args: "net", "disk" and "stream" are handled locally, and
     * anything else must parse as a cache id. A non-number throws NumberFormatException, which is
     * not caught here and reaches main as a "! " reply.
     */
    public Object load(Object h, Object args) throws CacheException {
      String a = String.valueOf(args);
      try {
        if (a.equals("net")) {
          return netSearch(h, 5000);
        } else if (a.equals("disk")) {
          File f = createDiskObject(h);
          // The file is filled and closed before it is returned; its text "disk <name>" is what
          // show later reads back as "file:disk <name>".
          write(new FileOutputStream(f), "disk " + getName(h));
          return f;
        } else if (a.equals("stream")) {
          return write(createStream(h), "stream " + getName(h));
        }
        return getFromRemote(h, address(Integer.parseInt(a)), 5000);
      } catch (IOException e) {
        throw exceptionHandler("load", e);
      }
    }
  }

  /**
   * Closes the stream after writing but returns it anyway, so load can hand the finished stream to
   * the cache as the object.
   */
  static OutputStream write(OutputStream o, String s) throws IOException {
    o.write(s.getBytes());
    o.close();
    return o;
  }

  /**
   * Looks through the active hosts for that cache id and builds the address from its IP and port.
   * An IOException when none matches is wrapped by load's exceptionHandler.
   */
  static CacheAddress address(int id) throws CacheException, IOException {
    for (CacheHostInfo i : Cache.getActiveHostInfo()) {
      if (i.getCacheId() == id) {
        return new CacheAddress(InetAddress.getByName(i.getIPAddress()), i.getPort());
      }
    }
    throw new IOException("no cache " + id);
  }

  /**
   * Gets and caches a handle the first time a region is named.
   */
  static CacheAccess acc(String r) throws CacheException {
    CacheAccess a = regions.get(r);
    if (a == null) {
      regions.put(r, a = CacheAccess.getAccess(r));
    }
    return a;
  }

  /** flags: D distribute, R reply, S synchronize, P spool, L with the Loader */
  static Attributes attrs(String flags) {
    // Letters other than D, R, S and P add no flag, so "DL" gives DISTRIBUTE plus the Loader and
    // "DP" gives DISTRIBUTE and SPOOL.
    Attributes a = new Attributes();
    long f = 0;
    for (char c : flags.toCharArray()) {
      f |= c == 'D' ? Attributes.DISTRIBUTE : c == 'R' ? Attributes.REPLY : c == 'S'
          ? Attributes.SYNCHRONIZE : c == 'P' ? Attributes.SPOOL : 0;
    }
    a.setFlags(f);
    // L is tested separately because it sets a loader instead of a flag bit.
    if (flags.contains("L")) {
      a.setLoader(new Loader());
    }
    return a;
  }

  /** a file or stream object as "file:<text>" or "stream:<text>" */
  static Object show(Object o) throws IOException {
    // The label is fixed before a path or File becomes an input stream, so only an object that was
    // an InputStream from the start shows as "stream:".
    String kind = o instanceof InputStream ? "stream:" : "file:";
    // Only a String naming an existing file is read as that file; any other String, and any
    // non-stream value, comes back unchanged.
    if (o instanceof String && new File((String) o).isFile()) {
      o = new File((String) o);
    }
    if (o instanceof File) {
      o = new FileInputStream((File) o);
    }
    if (!(o instanceof InputStream)) {
      return o;
    }
    byte[] b = new byte[100];
    // A single read of at most 100 bytes; at end of stream read gives -1, and Math.max turns that
    // into an empty text after the label.
    int n = ((InputStream) o).read(b);
    ((InputStream) o).close();
    return kind + new String(b, 0, Math.max(n, 0));
  }

  /**
   * w[0] is the verb and w[1] usually the region name; too few words throw
   * ArrayIndexOutOfBoundsException, which main reports as a "! " reply.
   */
  static Object run(String[] w) throws Exception {
    switch (w[0]) {
      case "id": return Cache.getCacheId() + " " + Cache.getActiveHostInfo().length;
      case "region": regions.remove(w[1]); CacheAccess.defineRegion(w[1], attrs(w[2])); return "ok";
      case "group": acc(w[1]).defineGroup(w[2], attrs(w[3])); return "ok";
      case "define": acc(w[1]).defineObject(w[2], attrs(w[3])); return "ok";
      // Six words or more mean "put region name value flags group"; five mean "put region name
      // value flags", since w[4] is always read.
      case "put": if (w.length > 5) acc(w[1]).put(w[2], w[5], w[3], attrs(w[4]));
        else acc(w[1]).put(w[2], attrs(w[4]), w[3]);
        return "ok";
      // w[3] counts kilobytes, so "big r b0 300" stores 307200 bytes with distribute and spool and
      // then saves them.
      case "big": acc(w[1]).put(w[2], attrs("DP"), new byte[Integer.parseInt(w[3]) * 1024]);
        acc(w[1]).save(w[2]);
        return "ok";
      case "save": acc(w[1]).save(w[2]); return "ok";
      // Four words read the object through group w[3] with null loader arguments.
      case "get": return w.length > 3 ? acc(w[1]).get(w[2], w[3], null) : acc(w[1]).get(w[2]);
      // The cast selects the get overload that passes w[3] to the loader as its arguments; show
      // then renders file and stream results.
      case "load": return show(acc(w[1]).get(w[2], (Object) w[3]));
      case "present": return acc(w[1]).isPresent(w[2]);
      case "disabled": return w.length > 2 ? acc(w[1]).isDisabled(w[2]) : acc(w[1]).isDisabled();
      case "replace": return acc(w[1]).replace(w[2], w[3]);
      case "wait": acc(w[1]).waitForResponse(Integer.parseInt(w[2])); return "ok";
      case "remote": acc(w[1]).replaceRemote(w[2], w[3], address(Integer.parseInt(w[4]))); return "ok";
      case "all": return acc(w[1]).getAllCached(w[2], 5000);
      case "invalidate": if (w.length > 2) acc(w[1]).invalidate(w[2]); else acc(w[1]).invalidate(); return "ok";
      case "destroy": if (w.length > 2) acc(w[1]).destroy(w[2]); else acc(w[1]).destroy(); return "ok";
      case "disable": if (w.length > 2) acc(w[1]).disable(w[2]); else acc(w[1]).disable(); return "ok";
      case "enable": if (w.length > 2) acc(w[1]).enable(w[2]); else acc(w[1]).enable(); return "ok";
      case "own": return acc(w[1]).getOwnership(w[2], Integer.parseInt(w[3]));
      case "release": acc(w[1]).releaseOwnership(w[2], 0); return "ok";
      case "cinvalidate": Cache.invalidate(); return "ok";
      case "cdestroy": Cache.destroy(); return "ok";
      default: return "?";
    }
  }

  public static void main(String[] args) throws Exception {
    Cache.open(args[0]);
    // The first reply is always the ready line, which start waits for.
    System.out.println("= ready " + Cache.getCacheId());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Input ends on end of stream or "quit", and the cache is then closed normally.
    for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
      Object r;
      try {
        r = run(line.split(" "));
      } catch (Throwable e) {
        r = "! " + e;
      }
      System.out.println("= " + r);
    }
    Cache.close();
  }

  // ---- test side ----

  final Process p;
  /**
   * Filled only by the reader thread and taken by reply on the test thread; the blocking queue
   * hands lines between them.
   */
  final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
  /**
   * A StringBuffer, because the reader thread appends while the test thread may call toString.
   */
  final StringBuffer other = new StringBuffer();
  final Thread reader;

  /** starts a JVM running main (or another class) with the test class path */
  DistMember(Path dir, String main, String... args) throws IOException {
    // Four fixed words: the java binary, -cp, the class path and main. main may also be a JVM
    // option, as long as a class name follows in args.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = main;
    System.arraycopy(args, 0, cmd, 4, args.length);
    // Running in dir makes the relative log, disk and keystore paths in the configs resolve there;
    // merging stderr puts startup errors into other.
    p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // Lines starting "= " lose those two characters and become replies; all other lines, and any
    // read error, go to other.
    reader = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        for (String l; (l = r.readLine()) != null;) {
          if (l.startsWith("= ")) {
            replies.add(l.substring(2));
          } else {
            other.append(l).append('\n');
          }
        }
      } catch (IOException e) {
        other.append(e);
      }
    });
    // A daemon thread, so a child that never closes its output cannot keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  /** a member with the config <dir>/<name>.xml; waits until it is ready */
  static DistMember start(Path dir, String name) throws Exception {
    DistMember m = new DistMember(dir, DistMember.class.getName(), name + ".xml");
    // A child that prints no reply within 60 seconds yields "TIMEOUT", which also fails the ready
    // check.
    String r = m.reply(60);
    if (!r.startsWith("ready")) {
      // The process is killed before the error is thrown, so a failed start leaves no JVM behind.
      m.p.destroyForcibly();
      throw new AssertionError(name + " did not start: " + r + "\n" + m.other);
    }
    return m;
  }

  /**
   * Writes <dir>/<name>.xml: distributed on 127.0.0.1 with the given discovery
   * port, log <name>.log, disk path <disk>; comm goes into communication, top
   * into the root element.
   */
  static void config(Path dir, String name, int port, String disk, String comm, String top)
      throws IOException {
    // Tests edit these files by plain string replacement, so the texts "TRACE" and
    // "</location></persistence>" must stay exactly as written here.
    Files.write(dir.resolve(name + ".xml"), ("<cache-configuration><logging><location>" + name
        + ".log</location><level>TRACE</level></logging><communication><isDistributed>true"
        + "</isDistributed><localAddress>127.0.0.1</localAddress><discoverer ip=\"127.0.0.1\""
        + " discovery-port=\"" + port + "\"/>" + comm + "</communication><persistence><location>"
        + disk + "</location></persistence>" + top + "</cache-configuration>").getBytes());
  }

  /** a free port below the range the system hands out, so no spare-port socket takes it meanwhile */
  static int freePort() throws IOException {
    for (int tries = 0; ; tries++) {
      // Picks a port from 20000 to 31999.
      int p = 20000 + new java.util.Random().nextInt(12000);
      try (ServerSocket s = new ServerSocket(p, 1, InetAddress.getByName("127.0.0.1"))) {
        return p;
      } catch (java.net.BindException e) {
        // Only BindException is retried, and after 102 failed tries it is rethrown; other I/O
        // errors propagate at once.
        if (tries > 100) throw e;
      }
    }
  }

  /** the next reply, or "TIMEOUT" */
  String reply(int seconds) throws InterruptedException {
    // A reply that arrives after the timeout stays queued and is returned by the next call.
    String r = replies.poll(seconds, TimeUnit.SECONDS);
    return r == null ? "TIMEOUT" : r;
  }

  void send(String c) {
    // Autoflush makes println send the line at once; the stream is not closed, because that would
    // also close the child's stdin.
    PrintStream ps = new PrintStream(p.getOutputStream(), true);
    ps.println(c);
  }

  String cmd(String c) throws InterruptedException {
    send(c);
    // Waits 30 seconds for the reply.
    return reply(30);
  }

  /** waits for the JVM to end; what it printed besides replies */
  String output(int seconds) throws InterruptedException {
    if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
      // A process still running after the wait fails the test, with its output so far in the
      // message.
      throw new AssertionError("still running: " + other);
    }
    // Joining the reader lets it drain the last lines before other is read.
    reader.join(5000);
    return other.toString();
  }

  void kill() throws InterruptedException {
    // The child is killed without "quit", so Cache.close never runs in it.
    p.destroyForcibly();
    p.waitFor(10, TimeUnit.SECONDS);
  }
}
