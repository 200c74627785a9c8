package oracle.ias.cache.group;

import java.io.*;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;

/**
 * Test driver: one group member per JVM on 127.0.0.1, commands on stdin, one line per event.
 * Args: name daemon mode ports [orig=port] [ssl=keystore] [prov=class] [mcast]
 */
public class GroupMember implements MessageQueue {
  /**
   * One channel for the JVM; reinit connects this same channel again.
   */
  static final Channel ch = new Channel();
  static final GroupConfig gc = new GroupConfig();

  static synchronized void out(String s) {
    System.out.println(s);
  }

  public void enqueue(Object o) {
    GroupMessage m = (GroupMessage) o;
    // A view change prints old and new view ids, with 0 as the old id when oldView is null.
    if (m.type == GroupMessage.VIEWCHANGE) {
      ViewChange v = (ViewChange) m.messageInfo;
      out("VIEWCHANGE " + (v.oldView == null ? 0 : v.oldView.getVid()) + "->" + v.newView.getVid()
          + " size=" + v.newView.size());
    } else if (m.type == GroupMessage.FAILURE) {
      out("FAILURE " + ((FailureDetected) m.messageInfo).address.toString(true));
    } else {
      Packet p = (Packet) m.messageInfo;
      // A non-null attached file name means the packet carried a file or a stream; its content is
      // read from that file and newlines become '|' so it fits on one output line.
      String f = p.getAttachedFileName();
      try {
        out(f == null ? "RECV " + p.getMessage() + " from " + ((Address) p.getSourceAddress()).toString(true)
            : "FILE " + p.getMessage() + " " + new String(Files.readAllBytes(new File(f).toPath())).replace('\n', '|'));
      } catch (Exception e) {
        out("FILE error " + e);
      }
    }
  }

  static String coord() {
    Address c = FailureDetector.getCoordinator();
    // Prints "local" when this JVM is the coordinator, "null" when none is known, and otherwise
    // the coordinator's address.
    return c == null ? "null" : Transport.isMyself(c) ? "local" : c.toString(true);
  }

  static void init(boolean daemon) {
    try {
      GroupCommunication.init(daemon, gc);
      // The receiving queue is registered after connect, and the INIT line is printed only when
      // init, connect and registration all succeeded.
      ch.connect(GroupManager.SYSTEM_GROUP);
      ch.registerReceivingQueue(new GroupMember());
      out("INIT done position=" + ch.getGlobalPosition() + " uid=" + ch.getUid() + " view="
          + ch.getView().getVid() + " coordinator=" + coord() + " port="
          + ((Address) ch.getLocalAddress()).getPort());
    } catch (Exception e) {
      // The failure message plus the readiness flag let tests check that a failed init leaves the
      // layer not ready.
      out("INIT failed " + e.getMessage() + " ready=" + GroupCommunication.isReady());
    }
  }

  /**
   * Finds the view member whose position equals pos, or returns null when no member has it; send
   * uses the result as its target.
   */
  static Address member(String pos) throws Exception {
    for (Object o : ch.getView().getMembers()) {
      if (((Address) o).getPosition() == Integer.parseInt(pos)) {
        return (Address) o;
      }
    }
    return null;
  }

  /** Starts n1-n3 together, relays their output; mcast only in a private network namespace. */
  static void launch(String ports, boolean mcast) throws Exception {
    // With multicast on, a coordinator broadcaster is built with TTL 3 set on the shared config,
    // the socket's actual TTL is printed, and the broadcaster is shut down before any member
    // starts.
    if (mcast) {
      Transport.s_config = gc;
      gc.setMulticastTTL(3);
      CoordinatorBroadcast cb = new CoordinatorBroadcast(GroupConfig.DEFAULT_MCADDR, GroupConfig.DEFAULT_PORT + 1,
          new Address(InetAddress.getByName("127.0.0.1"), 1), GroupConfig.BROADCAST_INTERVAL, false);
      out("TTL " + cb.getMulticastSocket().getTimeToLive());
      cb.shutdown();
    }
    List<Process> ps = new ArrayList<Process>();
    // All three children get the same start time 1.5 s ahead, so they begin init at nearly the
    // same moment and contend for the coordinator role.
    String at = "-Dstartat=" + (System.currentTimeMillis() + 1500);
    try {
      for (int i = 0; i < 3; i++) {
        String name = "n" + (i + 1);
        // Each child gets its name, daemon false, mode 1, the full port list and orig set to its
        // own i-th port; "-" fills the last slot when multicast is off.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), at, "-Doracle.ias.cache.group.loglevel=WARNING",
            GroupMember.class.getName(), name, "false", "1", ports, "orig=" + ports.split(",")[i], mcast ? "mcast" : "-")
            .redirectErrorStream(true).start();
        ps.add(p);
        // One relay thread per child prefixes each of its lines with the child's name, e.g. "n2
        // INIT done ...".
        new Thread(() -> {
          try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null;) {
              out(name + " " + l);
            }
          } catch (IOException e) {
            // ended
          }
        }).start();
      }
      // Blocks until stdin is closed; the finally then kills all children.
      while (System.in.read() >= 0) {
        // runs until the test closes stdin
      }
    } finally {
      for (Process p : ps) {
        p.destroyForcibly();
      }
    }
  }

  public static void main(String[] a) throws Exception {
    // In launch form a[1] is the port list and any third argument turns multicast on.
    if (a[0].equals("launch")) {
      launch(a[1], a.length > 2);
      System.exit(0);
    }
    // Member form: a[1] is the daemon flag, a[2] the mode and a[3] the comma-separated ports;
    // options follow from index 4.
    gc.setMode(Integer.parseInt(a[2]));
    gc.setLocalAddress("127.0.0.1");
    gc.setResolutionTimeout(1000);
    int orig = -1;
    String ssl = null;
    String prov = "org.bouncycastle.jce.provider.BouncyCastleProvider";
    // Options may come in any order; a repeated option overrides an earlier one.
    for (int i = 4; i < a.length; i++) {
      if (a[i].startsWith("orig=")) orig = Integer.parseInt(a[i].substring(5));
      if (a[i].startsWith("ssl=")) ssl = a[i].substring(4);
      if (a[i].startsWith("prov=")) prov = a[i].substring(5);
      if (a[i].equals("mcast")) gc.setMulticast(true);
    }
    Vector l = new Vector();
    for (String p : a[3].split(",")) {
      int port = Integer.parseInt(p);
      // Every port becomes a listener address; only the one equal to orig gets the flag true, and
      // with no orig option none does, since orig stays -1.
      l.add(new Address(InetAddress.getByName("127.0.0.1"), port, port == orig, 0));
    }
    gc.setListenerList(l);
    if (ssl != null) {
      gc.setSSLEnabled(true);
      gc.setSSLConfig(new SSLConfig(prov, "TLS", "SunX509", "PKCS12", "changeit", new FileInputStream(ssl), true));
    }
    // Waits in 5 ms steps until startat; without the property the default 0 means no wait.
    while (System.currentTimeMillis() < Long.getLong("startat", 0)) {
      Thread.sleep(5);
    }
    init(Boolean.parseBoolean(a[1]));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null;) {
      // At most three parts, so the last one keeps its spaces: "send 2 hello world" gives send, 2
      // and "hello world".
      String[] c = line.split(" ", 3);
      try {
        switch (c[0]) {
          case "view":
            View w = ch.getView();
            out("VIEW vid=" + w.getVid() + " size=" + w.size() + " coordinator=" + coord()
                + " alive=" + ch.isAlive(ch.getUid(), ch.getTimeStamp()));
            break;
          case "alive": out("ALIVE " + c[1] + " " + ch.isAlive(Long.parseLong(c[1]))); break;
          case "all":
            // The comma list becomes one long array passed to hasReceivedAll, e.g. "1,0,0" gives
            // {1, 0, 0}.
            long[] r = Arrays.stream(c[1].split(",")).mapToLong(Long::parseLong).toArray();
            out("ALL " + c[1] + " " + ch.hasReceivedAll(r));
            break;
          case "mc": ch.multicast(c[1], Channel.NORMAL); break;
          case "amc": ch.multicast(c[1], Channel.ATOMIC); break;
          case "tmc": ch.multicast(c[1], Channel.TOTAL); break;
          case "nc": ch.nodecast(c[1]); break;
          case "send": ch.send(member(c[1]), c[2]); break;
          case "file": ch.send(member(c[1]), "file", c[2]); break;
          case "stream":
            ch.send(member(c[1]), "stream", new ByteArrayInputStream(c[2].getBytes()), c[2].length());
            break;
          // Counts this process's open TCP sockets on Linux: an fd linking to socket:[inode]
          // counts when that inode appears in /proc/self/net/tcp or tcp6.
          case "socks":
            String tcp = new String(Files.readAllBytes(new File("/proc/self/net/tcp").toPath()))
                + new String(Files.readAllBytes(new File("/proc/self/net/tcp6").toPath()));
            int n = 0;
            for (File f : new File("/proc/self/fd").listFiles()) {
              // An fd that no longer exists yields an empty string and is not counted.
              String k = f.exists() ? Files.readSymbolicLink(f.toPath()).toString() : "";
              n += k.startsWith("socket:[") && tcp.contains(" " + k.substring(8, k.length() - 1) + " ") ? 1 : 0;
            }
            out("SOCKS " + n);
            break;
          case "dump": GroupCommunication.dump(); break;
          case "term": GroupCommunication.term(); break;
          case "reinit": init(false); break;
          default: break;
        }
        // OK follows every command, unknown ones included; a thrown exception prints ERROR with
        // the command name instead.
        out("OK " + c[0]);
      } catch (Exception e) {
        out("ERROR " + c[0] + " " + e.getMessage());
      }
    }
    System.exit(0);
  }
}
