/*
 * Starts several GroupMember JVMs on loopback, drives them with stdin commands and waits for
 * expected lines in their output, covering joins, the three multicast orders, unicast, failure
 * detection, leaving and rejoining, coordinator election, HTTP-mode file and stream transfer, and
 * TLS. Every Member is added to started, so the @AfterEach method kills all of them, and tests
 * address members by their index in that list. Two tests run group classes directly in this JVM
 * and restore the static fields they replace in finally blocks.
 */
package oracle.ias.cache.group;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The group layer across member JVMs (GroupMember) on 127.0.0.1. */
class GroupTest {
  static final String JAVA = System.getProperty("java.home") + "/bin/java";
  static final String CP = System.getProperty("java.class.path");
  @TempDir Path dir;
  /**
   * group() adds a, b and c in that order, so indexes 0, 1 and 2 refer to them.
   */
  final List<Member> started = new ArrayList<Member>();

  /** A member JVM; a reader thread collects its output lines. */
  final class Member {
    final Process p;
    /**
     * A copy-on-write list, because the reader thread appends while the test thread iterates in
     * await and has.
     */
    final List<String> out = new CopyOnWriteArrayList<String>();

    Member(List<String> cmd) throws IOException {
      p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
      started.add(this);
      Thread t = new Thread(() -> {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
          for (String l; (l = r.readLine()) != null;) {
            out.add(l);
          }
        } catch (IOException e) {
          // ended
        }
      });
      // A daemon thread, so a reader blocked on a stuck child does not keep the test JVM alive.
      t.setDaemon(true);
      t.start();
    }

    /**
     * Writes each command as a line and flushes once after all of them, so the member reads them
     * in the given order.
     */
    void cmd(String... cs) throws IOException {
      for (String c : cs) {
        p.getOutputStream().write((c + "\n").getBytes());
      }
      p.getOutputStream().flush();
    }

    /** Index of the first line containing s, waiting at most 30 s for it. */
    int await(String s) throws InterruptedException {
      // Polls every 50 ms for up to 30 s; each pass rescans from the start, so the result is the
      // index of the earliest matching line, which tests compare to check event order.
      for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
        for (int i = 0; i < out.size(); i++) {
          if (out.get(i).contains(s)) {
            return i;
          }
        }
      }
      // fail always throws; returning its value only satisfies the int return type.
      return fail("no '" + s + "' in " + out);
    }

    String addr(String s) throws InterruptedException {
      Matcher m = Pattern.compile("port=(\\d+)").matcher(out.get(await(s)));
      assertTrue(m.find());
      return "127.0.0.1:" + m.group(1);
    }

    boolean has(String s) {
      return out.stream().anyMatch(l -> l.contains(s));
    }
  }

  Member member(String opt, String... args) throws IOException {
    List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", CP,
        "-Doracle.ias.cache.group.loglevel=WARNING", opt, GroupMember.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Removes the first null, which is the opt slot when the caller passes no JVM option.
    cmd.remove(null);
    return new Member(cmd);
  }

  /** Free ports below the ephemeral range (32768-), so no other socket takes them before a member binds them. */
  static String ports(int n) throws IOException {
    // Sockets stay open until all n ports are chosen, so no port is picked twice; they are closed
    // before returning so members can bind them.
    ServerSocket[] ss = new ServerSocket[n];
    String ports = "";
    Random r = new Random();
    for (int i = 0, tries = 0; i < n;) {
      // Candidates lie in 20000 to 31999.
      int p = 20000 + r.nextInt(12000);
      try {
        ss[i] = new ServerSocket(p, 1, InetAddress.getByName("127.0.0.1"));
        ports += (i++ > 0 ? "," : "") + p;
      } catch (BindException e) {
        // Gives up after 99 failed binds.
        assertTrue(++tries < 100, "no free port");
      }
    }
    for (ServerSocket s : ss) {
      s.close();
    }
    return ports;
  }

  @AfterEach
  void end() throws InterruptedException {
    for (Member m : started) {
      // Each member is killed and waited on for up to 10 s.
      m.p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
  }

  /** Daemon a, then joiners b and c, in mode 1; returns their "ip:port". */
  String[] group(String nl, String cOpt) throws Exception {
    // Only the daemon a starts from nothing; b and c join using the same single-port listener
    // list.
    Member a = member(null, "a", "true", "1", nl);
    // Position, uid and view id rise by one per joiner, e.g. c gets position 2, uid 2 and view 3,
    // and each joiner names a's address as coordinator.
    String aa = a.addr("INIT done position=0 uid=0 view=1 coordinator=local");
    String ba = member(null, "b", "false", "1", nl).addr("INIT done position=1 uid=1 view=2 coordinator=" + aa);
    String ca = member(cOpt, "c", "false", "1", nl).addr("INIT done position=2 uid=2 view=3 coordinator=" + aa);
    a.await("VIEWCHANGE 1->2 size=2");
    a.await("VIEWCHANGE 2->3 size=3");
    // Waiting on a and on b (index 1) ensures every member has installed view 3 before the test
    // goes on.
    started.get(1).await("VIEWCHANGE 2->3 size=3");
    return new String[] {aa, ba, ca};
  }

  @Test
  void joinMulticastSendQueriesAndDump() throws Exception {
    String nl = ports(1);
    // Only c logs at INFO, so its "GroupCommunication is initialized." line can be awaited, while
    // a at WARNING must never print it, as checked at the end.
    String[] ad = group(nl, "-Doracle.ias.cache.group.loglevel=INFO");
    Member a = started.get(0), b = started.get(1), c = started.get(2);
    c.await("GroupCommunication is initialized.");
    a.cmd("view", "amc m2", "send 2 p1", "file 1 x.txt");
    b.cmd("mc m1");
    c.cmd("view", "nc n1");
    // 18 TOTAL messages, six per member in turn: i=0 sends "ta0" from a, i=1 "tb0" from b, i=5
    // "tc1" from c.
    for (int i = 0; i < 18; i++) {
      started.get(i % 3).cmd("tmc t" + "abc".charAt(i % 3) + i / 3);
    }
    a.await("VIEW vid=3 size=3 coordinator=local alive=true");
    c.await("VIEW vid=3 size=3 coordinator=" + ad[0] + " alive=true");
    a.await("ERROR file The operation is not allowed in this transport mode");
    a.await("RECV m1 from " + ad[1]);
    c.await("RECV m1");
    b.await("RECV m2 from " + ad[0]);
    c.await("RECV m2");
    c.await("RECV p1 from " + ad[0]);
    a.await("RECV n1 from " + ad[2]);
    b.await("RECV n1");
    List<List<String>> orders = new ArrayList<List<String>>();
    for (Member m : started) {
      for (int i = 0; i < 18; i++) {
        m.await("RECV t" + "abc".charAt(i % 3) + i / 3 + " ");
      }
      List<String> t = new ArrayList<String>();
      // The first 8 characters are "RECV " plus the 3-character label, dropping the sender so the
      // lists compare only delivery order.
      m.out.stream().filter(l -> l.startsWith("RECV t")).forEach(l -> t.add(l.substring(0, 8)));
      orders.add(t);
    }
    // Every member must deliver the TOTAL messages in the same order.
    assertEquals(orders.get(0), orders.get(1));
    assertEquals(orders.get(0), orders.get(2));
    // b is expected to report the vector 1,0,0 as received and 2,0,0 as not.
    b.cmd("all 1,0,0", "all 2,0,0");
    b.await("ALL 1,0,0 true");
    b.await("ALL 2,0,0 false");
    a.cmd("dump");
    a.await("Current Coordinator at: " + ad[0]);
    a.await("--- AsyncQueue: 0 job(s) ---");
    a.await("addr=127.0.0.1:" + nl + " position=0");
    a.await("#2.\t127.0.0.1:");
    a.await("Latest View Info:");
    a.await("receiveVector:");
    // a member that neither finds nor becomes a coordinator (mode 2 against this mode 1 group)
    member(null, "x", "false", "2", nl).await(
        "INIT failed Unable to find nor become the coordinator after 5 attempts. ready=false");
    // Checks what must not happen: b and a do not get back their own NORMAL and ATOMIC multicasts,
    // only c receives the unicast p1, c does not get its own nodecast, c prints no view change for
    // its own join, and the failed member x produced no view 4.
    assertFalse(b.has("RECV m1") || a.has("RECV m2") || a.has("RECV p1") || b.has("RECV p1") || c.has("RECV n1")
        || c.has("VIEWCHANGE") || a.has("GroupCommunication is initialized.") || a.has("VIEWCHANGE 3->4"), a.out + "\n" + b.out + "\n" + c.out);
  }

  @Test
  void daemonWhoseListenerPortIsTakenFailsInit() throws Exception {
    // The daemon's only listener port is held by this socket, so its init must fail and report not
    // ready.
    try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      member(null, "a", "true", "1", "" + taken.getLocalPort())
          .await("INIT failed Socket initialization failed ready=false");
    }
  }

  /** A packet is read back with the group's own classes, and not with another class inside. */
  @Test
  void packetsAcceptOnlyTheClassesTheLayerSends() throws Exception {
    // Writes a packet through an HttpHandler into memory and reads it back with a second handler
    // over those bytes, once holding a View and once a Date.
    Address src = new Address(InetAddress.getByName("127.0.0.1"), 1);
    View v = new View(1, 0, new Vector(Arrays.asList(src)));
    GroupConfig saved = GroupCommunication.s_config;
    // A fresh config is installed for the round trips and the previous one restored in finally.
    GroupCommunication.s_config = new GroupConfig();
    try {
      for (Serializable m : new Serializable[] {v, new Date(0)}) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new HttpHandler(new ByteArrayInputStream(new byte[0]), out).write(new HttpPacket(new Packet(Packet.USER_MSG, 0, src, "g", m)));
        HttpHandler in = new HttpHandler(new ByteArrayInputStream(out.toByteArray()), out);
        if (m == v) {
          assertEquals(v.getMembers(), ((View) in.read().getMessage()).getMembers());
        } else {
          GroupException e = assertThrows(GroupException.class, in::read);
          // The Date must be rejected on read, as an InvalidClassException wrapped in a
          // GroupException.
          assertTrue(e.getBaseException() instanceof InvalidClassException, "" + e.getBaseException());
        }
      }
    } finally {
      GroupCommunication.s_config = saved;
    }
  }

  /**
   * In this JVM: placeholder view infos, a flush reply outside a flush, the ATOMIC delivered table
   * after a TOTAL message, and a held message whose delivery fails.
   */
  @Test
  void viewsAndBuffersInThisJvm() throws Exception {
    Address me = new Address(InetAddress.getByName("127.0.0.1"), 1);
    Address other = new Address(InetAddress.getByName("127.0.0.1"), 2);
    ServerSocketEndPoint saved = Transport.ssep;
    // The static server endpoint is replaced by one for me at port 1 and restored in finally.
    Transport.ssep = new ServerSocketEndPoint(me, null);
    try {
      View v1 = new View(1, 0, new Vector(Arrays.asList(me, other)));
      // A ViewInfo built from a view and one built from its id alone must compare equal in both
      // directions.
      assertEquals(new ViewInfo(v1), new ViewInfo(1));
      assertEquals(new ViewInfo(1), new ViewInfo(v1));
      GroupManager.initView(v1);
      // A FLUSH reply outside any flush is expected not to throw.
      GroupManager.endFlush(new Packet(Packet.FLUSH, 0, other, me, null));
      MessageBuffer mb = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getMessageBuffer();
      Packet a = new Packet(Packet.USER_MSG, Packet.ATOMIC, other, GroupManager.SYSTEM_GROUP, "a");
      Packet t = new Packet(Packet.USER_MSG, Packet.TOTAL, other, GroupManager.SYSTEM_GROUP, "t");
      // One past the received total-order number, so t is the next TOTAL message expected.
      t.setSequenceNumber(mb.getReceivedTONumber() + 1);
      mb.delivered(a);
      mb.delivered(t);
      // The ATOMIC packet must stay recorded as delivered after the TOTAL one.
      assertTrue(mb.hasDelivered(a));
      ViewInfo v2 = new ViewInfo(new View(2, 0, new Vector(Arrays.asList(me, other))));
      // View 2 holds a pending message and is parked as undeliverable under id 2; updateView is
      // expected to deliver it to queue "q", which throws on packets.
      v2.getMessageBuffer().hold(new Packet(Packet.USER_MSG, 0, other, GroupManager.SYSTEM_GROUP, "held"));
      GroupManager.unDeliverableViewInfo.put(2, v2);
      Transport.receivingQList.put("q", (MessageQueue) o -> {
        if (((GroupMessage) o).type == GroupMessage.PACKET) {
          throw new Error("queue failed");
        }
      });
      assertEquals("queue failed", assertThrows(Error.class, () -> GroupManager.updateView("g")).getMessage());
      // A separate thread must then take and release the delivery write lock within 5 s, showing
      // the failed delivery did not leave the lock held.
      Thread w = new Thread(() -> {
        try {
          GroupManager.deliver_lock.acquireWriteLock();
          GroupManager.deliver_lock.releaseWriteLock();
        } catch (InterruptedException e) {
          // ended
        }
      });
      w.setDaemon(true);
      w.start();
      w.join(5000);
      assertFalse(w.isAlive(), "delivery stays locked");
    } finally {
      Transport.receivingQList.remove("q");
      // These steps undo what this test put into static state.
      GroupManager.unDeliverableViewInfo.clear();
      GroupManager.term();
      Transport.ssep = saved;
    }
  }

  @Test
  void leaveNotifiesOthersClosesSocketsAndRejoins() throws Exception {
    String[] ad = group(ports(1), null);
    Member a = started.get(0), b = started.get(1), c = started.get(2);
    // After term, b must have no TCP sockets left open.
    b.cmd("term", "socks");
    assertEquals("SOCKS 0", b.out.get(b.await("SOCKS")));
    // the coordinator reports the failure before its view is installed, the others after
    assertTrue(a.await("FAILURE " + ad[1]) < a.await("VIEWCHANGE 3->4 size=2"), a.out.toString());
    assertTrue(c.await("VIEWCHANGE 3->4 size=2") < c.await("FAILURE " + ad[1]), c.out.toString());
    b.cmd("reinit");
    // The rejoined b gets a different address, uid 3 and view 5.
    assertNotEquals(ad[1], b.addr("INIT done position=1 uid=3 view=5"));
    c.await("VIEWCHANGE 4->5 size=3");
    // The old uid 1 must be dead and the new uid 3 alive.
    c.cmd("alive 1", "alive 3");
    c.await("ALIVE 1 false");
    c.await("ALIVE 3 true");
  }

  @Test
  void killedMemberAndCoordinatorAreReplaced() throws Exception {
    String nl = ports(1);
    String[] ad = group(nl, null);
    Member a = started.get(0), b = started.get(1);
    long t0 = System.currentTimeMillis();
    // c is killed without leaving; detection and the view change must follow within 10 s of the
    // kill.
    started.get(2).p.destroyForcibly();
    assertTrue(a.await("FAILURE " + ad[2]) < a.await("VIEWCHANGE 3->4 size=2"));
    assertTrue(b.await("VIEWCHANGE 3->4 size=2") < b.await("FAILURE " + ad[2]));
    assertTrue(System.currentTimeMillis() - t0 < 10000);
    // Then the coordinator a is killed, leaving b alone, and b must become coordinator in view 5.
    a.p.destroyForcibly();
    b.await("FAILURE " + ad[0]);
    b.await("VIEWCHANGE 4->5 size=1");
    b.cmd("view");
    b.await("VIEW vid=5 size=1 coordinator=local");
    // A new member d joins at position 0 with uid 3 and names b as coordinator.
    member(null, "d", "false", "1", nl).await("INIT done position=0 uid=3 view=6 coordinator=" + ad[1]);
    b.await("VIEWCHANGE 5->6 size=2");
  }

  /** n1-n3, each owning one listener, start together: exactly one is coordinator, all reach view 3. */
  void elect(String... launcher) throws Exception {
    // One port per member, each owned by one of n1 to n3.
    String nl = ports(3);
    List<String> cmd = new ArrayList<String>(Arrays.asList(launcher));
    // A non-empty launcher prefix wraps the GroupMember launcher, and the extra "mcast" argument
    // turns multicast on.
    cmd.addAll(Arrays.asList(JAVA, "-cp", CP, GroupMember.class.getName(), "launch", nl));
    if (launcher.length > 0) {
      cmd.add("mcast");
    }
    Member l = new Member(cmd);
    if (launcher.length > 0) {
      // In multicast mode the launcher first prints the TTL of its check socket.
      l.await("TTL 3");
    }
    String[] init = new String[3];
    int local = 0;
    for (int i = 0; i < 3; i++) {
      init[i] = l.out.get(l.await("n" + (i + 1) + " INIT "));
      // Counts members that report themselves as coordinator; exactly one is expected.
      local += init[i].contains("coordinator=local") ? 1 : 0;
    }
    assertEquals(1, local, Arrays.toString(init));
    for (int i = 0; i < 3; i++) {
      // A member whose INIT already shows view 3 joined last; the other two must see the change
      // from 2 to 3.
      if (!init[i].contains(" view=3 ")) {
        l.await("n" + (i + 1) + " VIEWCHANGE 2->3 size=3");
      }
    }
    // Closing the launcher's stdin ends its wait loop, so it kills the children and exits.
    l.p.getOutputStream().close();
    assertTrue(l.p.waitFor(10, TimeUnit.SECONDS));
  }

  @Test
  void unicastElectionGivesOneCoordinator() throws Exception {
    // Three rounds, each with fresh ports.
    for (int run = 0; run < 3; run++) {
      elect();
    }
  }

  @Test
  void multicastElectionInPrivateNetworkNamespace() throws Exception {
    String ns = "ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo";
    // unshare -rn also maps the caller to root in a new user namespace; plain -n is tried next.
    for (String u : new String[] {"-rn", "-n"}) {
      try {
        // A trial run of the setup; only if it exits 0 within 10 s does the election run under the
        // same prefix, where exec "$0" "$@" replaces the shell with the java command elect
        // appends.
        Process t = new ProcessBuilder("unshare", u, "sh", "-c", ns).redirectErrorStream(true).start();
        if (t.waitFor(10, TimeUnit.SECONDS) && t.exitValue() == 0) {
          elect("unshare", u, "sh", "-c", ns + " && exec \"$0\" \"$@\"");
          return;
        }
        t.destroyForcibly();
      } catch (IOException e) {
        // no unshare here
      }
    }
    // The test is skipped, not failed, when neither form works.
    assumeTrue(false, "a private network namespace cannot be made here");
  }

  @Test
  void httpModeCarriesFileAndStream() throws Exception {
    String nl = ports(1);
    // Mode 2 members; the first test shows mode 1 rejects file sends.
    Member a = member(null, "a", "true", "2", nl);
    a.await("INIT done position=0");
    Member b = member(null, "b", "false", "2", nl);
    b.await("INIT done position=1");
    a.await("VIEWCHANGE 1->2 size=2");
    Files.write(dir.resolve("f.txt"), "line one\nline two\n".getBytes());
    a.cmd("file 1 f.txt");
    // GroupMember prints the file's newlines as '|'.
    b.await("FILE file line one|line two|");
    b.cmd("stream 0 streamed text");
    a.await("FILE stream streamed text");
  }

  @Test
  void tlsWithClientAuthentication() throws Exception {
    String nl = ports(1);
    Path ks = dir.resolve("grp.p12");
    // A self-signed RSA key for CN=localhost in a PKCS12 store, used by members and by the client
    // below both as identity and as trust.
    Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "grp",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", ks.toString(),
        "-storepass", "changeit").redirectErrorStream(true).start();
    assertTrue(k.waitFor(60, TimeUnit.SECONDS) && k.exitValue() == 0);
    Member a = member(null, "a", "true", "1", nl, "ssl=" + ks);
    String aa = a.addr("INIT done position=0");
    Member b = member(null, "b", "false", "1", nl, "ssl=" + ks);
    b.await("INIT done position=1 uid=1 view=2 coordinator=" + aa);
    b.cmd("mc over-tls");
    a.await("RECV over-tls");
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(ks.toFile()), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(store, "changeit".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
    tmf.init(store);
    // Connects straight to the listener as a TLS client, once with the key and once without.
    for (boolean withKey : new boolean[] {true, false}) {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
      try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", Integer.parseInt(nl))) {
        s.setSoTimeout(10000);
        s.startHandshake();
        assertEquals("TLSv1.3", s.getSession().getProtocol());
        assertEquals("CN=localhost", s.getSession().getPeerPrincipal().getName());
        // Without a client key the TLS 1.3 handshake still completes on the client side, so the
        // rejection shows as an IOException on the first read; a timeout would mean the server
        // never rejected it.
        if (!withKey) {
          IOException e = assertThrows(IOException.class, () -> s.getInputStream().read());
          assertFalse(e instanceof SocketTimeoutException, e.toString());
        }
      }
    }
    // A provider class that is not on the class path makes init fail with that message.
    member(null, "x", "false", "1", nl, "ssl=" + ks, "prov=com.sun.net.ssl.internal.ssl.Provider")
        .await("INIT failed SSL provider class not found: com.sun.net.ssl.internal.ssl.Provider");
  }
}
