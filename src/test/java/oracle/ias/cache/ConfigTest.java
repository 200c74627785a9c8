/*
 * Checks how cache settings are read from properties files and from XML into CacheAttributes, and
 * how an XML preload file declares regions, groups and objects that Cache.open then creates. It
 * also checks that Configurator.updateFile rewrites addresses in place, that the Configurator and
 * CacheWatchUtil main programs print the parsed settings, and that bad input fails with the
 * expected exceptions. Each test writes its files into a temporary directory. Cache is static, so
 * it is closed after every test before the next one opens it again.
 */
package oracle.ias.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Properties files, XML configuration, declarations and Configurator. */
class ConfigTest {
  /**
   * Relative paths in the XML (c.log, disk, p.xml) resolve against this directory, as the diskPath
   * and logFileName assertions show.
   */
  @TempDir Path dir;

  /**
   * Built from its classname in the preload file; init receives the object's parameter elements as
   * Properties, so color maps to red.
   */
  public static class Thing implements Declarable, java.io.Serializable {
    Properties props;
    public void init(Properties p) { props = p; }
  }

  /**
   * Cache loader for the "lazy" object in group g1; it answers every load with the same string.
   */
  public static class Loader extends CacheLoader {
    public Object load(Object handle, Object args) { return "loaded"; }
  }

  /**
   * Registered for object-invalidated events; the tests only check the listener's type.
   */
  public static class Listen implements CacheEventListener {
    public void handleEvent(CacheEvent ev) { }
  }

  @AfterEach
  void close() {
    // Cache state is static, so without this close a later Cache.open or Cache.init would find the
    // previous cache still running.
    Cache.close();
  }

  /**
   * Returns the written file's path; text is encoded with the platform default charset.
   */
  Path write(String name, String text) throws Exception {
    return Files.write(dir.resolve(name), text.getBytes());
  }

  /** Writes c.xml (with its preload file p.xml) and returns its path. */
  Path config(boolean distributed) throws Exception {
    // Nested classes are looked up by binary name, for example ConfigTest$Thing, hence the '$'
    // separator.
    String t = ConfigTest.class.getName() + "$";
    // The preload file declares region r1 with attributes, a subregion sub holding obj1, and a
    // group g1 with a nested group g2 and the loader-backed object "lazy".
    write("p.xml", "<cache><region name=\"r1\"><attributes><time-to-live>600</time-to-live>"
        + "<flag>spool</flag><flag>DISTRIBUTE</flag>"
        + "<user-defined><key>owner</key><value>me</value></user-defined>"
        + "<capacity-policy><classname>oracle.ias.cache.DefaultPolicy</classname></capacity-policy>"
        + "<event-listener handle-event=\"object-invalidated\"><classname>" + t + "Listen</classname>"
        + "</event-listener></attributes>"
        + "<region name=\"sub\"><cached-object><name><string-name>obj1</string-name></name>"
        + "<object><classname>" + t + "Thing</classname><parameter name=\"color\">red</parameter>"
        + "</object></cached-object></region>"
        + "<group name=\"g1\"><group name=\"g2\"/><cached-object><name><string-name>lazy</string-name>"
        + "</name><attributes><cache-loader><classname>" + t + "Loader</classname></cache-loader>"
        + "</attributes></cached-object></group></region></cache>");
    // isDistributed comes from the parameter, and the preload-file entry names p.xml relative to
    // this file.
    return write("c.xml", "<?xml version=\"1.0\"?>\n<cache-configuration>\n"
        + " <logging><location>c.log</location><level>TRACE</level></logging>\n"
        + " <communication><isDistributed>" + distributed + "</isDistributed>"
        + "<transport>HTTP</transport><localAddress>127.0.0.1</localAddress>"
        + "<discoverer ip=\"127.0.0.1\" discovery-port=\"7000\"/>"
        + "<coordinatorElection><resolutionInterval>2000</resolutionInterval>"
        + "<multicastAddress ip=\"228.1.2.3\" port=\"9999\"/></coordinatorElection>"
        + "<port lower=\"20000\" upper=\"20100\"/></communication>\n"
        + " <persistence><location>disk</location><disksize>64</disksize></persistence>\n"
        + " <max-objects>500</max-objects><max-size>8</max-size><clean-interval>30</clean-interval>"
        + "<cacheName>nodeA</cacheName><preload-file>p.xml</preload-file>\n</cache-configuration>\n");
  }

  @Test
  void propertiesFiles() throws Exception {
    // Shows the parsing rules: the trailing "# s" comment is stripped (31), the upper-case
    // MAXOBJECTS key is still read (123), TRACE becomes severity 7, and the two comma-separated
    // discovery addresses give a list of size 2.
    Path p = write("a.properties", "cleanInterval = 31  # s\npingInterval=11\nmaxSize=7\nMAXOBJECTS=123\n"
        + "logFileName=" + dir.resolve("a.log") + "\nlogSeverity=TRACE\n"
        + "logger=oracle.ias.cache.DefaultCacheLogger\ndiskPath=" + dir.resolve("d") + "\ndiskSize=5\n"
        + "distribute=true\nuseMulticast=true\nmulticastAddr=228.1.1.1\nmulticastPort=4444\n"
        + "multicastInterval=12\nmulticastTTL=2\ndiscoveryAddress=127.0.0.1:7001,:7002\n");
    CacheAttributes ca = new CacheAttributes();
    ca.readConfig(p.toString(), false);
    assertEquals("31 11 7 123 7 5 true true 228.1.1.1 4444 12 2 " + dir.resolve("a.log") + " "
        + dir.resolve("d") + " oracle.ias.cache.DefaultCacheLogger 2", ca.cleanInterval + " "
        + ca.pingInterval + " " + ca.maxSize + " " + ca.maxObjects + " " + ca.logSeverity + " "
        + ca.diskSize + " " + ca.distribute + " " + ca.useMulticast + " " + ca.multicastAddr + " "
        + ca.multicastPort + " " + ca.multicastInterval + " " + ca.multicastTTL + " "
        + ca.logFileName + " " + ca.diskPath + " " + ca.logger + " " + ca.getAddrList().size());
    assertTrue(ca.getAddrListString().startsWith("127.0.0.1:7001"), ca.getAddrListString());

    // Keeps the first nine settings, from cleanInterval through diskSize, and drops the
    // distribute, multicast and discovery lines before the cache is opened from this file.
    Files.write(p, Files.readAllLines(p).subList(0, 9));
    Cache.open(p.toString());
    assertEquals(123, Cache.getAttributes().maxObjects);
    // The log goes to logFileName, and the init message must already be there once open returns.
    assertTrue(new String(Files.readAllBytes(dir.resolve("a.log"))).contains("Cache is initialized"));
    Cache.close();
    // A missing properties file does not make open fail; the cache starts with its default of 5000
    // objects.
    Cache.open(dir.resolve("missing.properties").toString());
    assertEquals(5000, Cache.getAttributes().maxObjects);
  }

  @Test
  void xmlConfiguration() throws Exception {
    // With false, no region declarations are read (getRegionDeclarations is null), whereas the
    // one-argument constructor yields one declaration, r1.
    Configurator c = new Configurator(config(true).toString(), false);
    CacheAttributes ca = c.getCacheAttributes();
    // The HTTP transport reads back as 1 and TRACE as 7, and disk and c.log resolve against the
    // temporary directory.
    assertEquals("true 1 127.0.0.1 " + dir.resolve("disk") + " 64 500 8 30 nodeA 2000 228.1.2.3 9999 "
        + "20000 20100 " + dir.resolve("c.log") + " 7", ca.distribute + " " + ca.transport + " "
        + ca.localAddress + " " + ca.diskPath + " " + ca.diskSize + " " + ca.maxObjects + " "
        + ca.maxSize + " " + ca.cleanInterval + " " + ca.cacheName + " " + ca.resolutionInterval + " "
        + ca.multicastAddr + " " + ca.multicastPort + " " + ca.lowerPortBoundry + " "
        + ca.upperPortBoundry + " " + ca.logFileName + " " + ca.logSeverity);
    // The first address is built from the discoverer's ip and discovery-port.
    assertTrue(ca.getAddrListString().startsWith("127.0.0.1:7000"));
    assertNull(c.getRegionDeclarations());
    assertEquals(1, new Configurator(dir.resolve("c.xml").toString()).getRegionDeclarations().length);
  }

  @Test
  void declarationsAreCreatedOnOpen() throws Exception {
    Cache.open(config(false).toString());
    CacheAccess r = CacheAccess.getAccess("r1");
    Attributes a = r.getAttributes();
    // The spool and DISTRIBUTE flags together read back as 9.
    assertEquals(9, a.getFlags());
    assertEquals("me", a.getUserAttribute("owner"));
    assertTrue(a.getEventListener(0) instanceof Listen);
    CacheAccess s = r.getSubRegion("sub");
    assertEquals("red", ((Thing) s.get("obj1")).props.getProperty("color"));
    // "lazy" has no stored value, so getting it through group g1 has to call Loader.
    assertEquals("loaded", r.get("lazy", "g1", null));
    s.close();
    r.close();
  }

  @Test
  void updateFileRewritesAddresses() throws Exception {
    Path f = write("u.xml", "<cache-configuration><communication><localAddress>127.0.0.1</localAddress>"
        + "<discoverer ip=\"127.0.0.1\" discovery-port=\"7000\"/><discoverer ip=\"127.0.0.1\" "
        + "discovery-port=\"7001\"/></communication></cache-configuration>");
    Configurator c = new Configurator(f.toString(), false);
    CacheAttributes ca = c.getCacheAttributes();
    ca.setLocalAddress("127.0.0.2");
    // Adds a third address. The rewritten file must then hold three discoverer elements and still
    // exactly one localAddress, so existing elements are replaced, not appended to.
    ca.addCacheAddr(java.net.InetAddress.getByName("127.0.0.3"), 7002, false);
    c.updateFile(ca);
    String s = new String(Files.readAllBytes(f));
    // Splitting on the tag and subtracting one counts its occurrences.
    assertEquals(3, s.split("<discoverer").length - 1, s);
    assertEquals(1, s.split("<localAddress>").length - 1, s);
    assertTrue(s.contains("127.0.0.2") && s.contains("ip=\"127.0.0.3\""), s);
    // Parsing the rewritten file again must give back the added address.
    assertTrue(new Configurator(f.toString(), false).getCacheAttributes().getAddrListString()
        .contains("127.0.0.3:7002"));
  }

  @Test
  void configuratorMainAndWatcher() throws Exception {
    Path xml = config(false);
    // Main is expected to log its dump to j.log, as set in this file.
    write("javacache.properties", "logFileName = " + dir.resolve("j.log") + "\nlogSeverity = TRACE\n");
    // Runs Configurator's main on c.xml with no input; its output must list the settings, region
    // r1 and object obj1.
    String out = StartTest.run(dir, "", "oracle.ias.cache.Configurator", xml.toString());
    assertTrue(out.contains("max objects = 500") && out.contains("region r1")
        && out.contains("object obj1"), out);
    String log = new String(Files.readAllBytes(dir.resolve("j.log")));
    assertTrue(log.contains("Start dumping Cache content"), log);
    // Feeds CacheWatchUtil two commands on its input, get config 0 and then quit.
    out = StartTest.run(dir, "get config 0\nquit\n", "oracle.ias.cache.CacheWatchUtil", "-config=" + xml);
    assertTrue(out.contains("max objects = 500") && out.contains("diskPath = " + dir.resolve("disk")), out);
  }

  @Test
  void errors() throws Exception {
    // The max-objects element is never closed, so parsing fails.
    Path bad = write("bad.xml", "<cache-configuration><max-objects>1</cache-configuration>");
    assertThrows(CacheConfigParsingException.class, () -> new Configurator(bad.toString()));
    Path cls = write("cls.xml", "<cache><region name=\"x\"><cached-object><name><string-name>o"
        + "</string-name></name><object><classname>no.such.Thing</classname></object></cached-object>"
        + "</region></cache>");
    // An unknown object class is wrapped in the parsing exception, and getBaseException exposes
    // the ClassNotFoundException.
    CacheConfigParsingException e = assertThrows(CacheConfigParsingException.class,
        () -> new Configurator(cls.toString()));
    assertTrue(e.getBaseException() instanceof ClassNotFoundException, String.valueOf(e.getBaseException()));
    Path num = write("n.properties", "maxObjects = 12x\n");
    // readConfig lets the NumberFormatException from "12x" escape, while Cache.open wraps it in
    // CacheException and leaves the cache not ready.
    assertThrows(NumberFormatException.class, () -> new CacheAttributes().readConfig(num.toString(), false));
    assertThrows(CacheException.class, () -> Cache.open(num.toString()));
    assertFalse(Cache.isReady());
  }

  @Test
  void updateFileAtBufferBoundary() throws Exception {
    for (int n = 7890; n < 7930; n++) { // one of these lengths flushes a chunk right before </communication>
      char[] name = new char[n];
      java.util.Arrays.fill(name, 'n');
      Path f = write("b.xml", "<cache-configuration><cacheName>" + new String(name) + "</cacheName>"
          + "<communication><localAddress>127.0.0.1</localAddress><discoverer discovery-port=\"7000\" "
          + "original=\"true\"/></communication></cache-configuration>");
      Configurator c = new Configurator(f.toString(), false);
      c.updateFile(c.getCacheAttributes());
      // The long name must keep its full length through the rewrite for every length tried.
      assertEquals(n, new Configurator(f.toString(), false).getCacheAttributes().cacheName.length());
    }
  }
}
