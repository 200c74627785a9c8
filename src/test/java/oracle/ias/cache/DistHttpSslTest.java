/*
 * Runs cache members in their own JVMs to check the HTTP transport with SSL and the group logging
 * properties. The first test makes a PKCS12 key pair with the JDK keytool and writes an SSL
 * properties file naming it. It then starts members over HTTP with SSL and checks three things:
 * values move from one member to the other, the disk files and streams made by a loader reach the
 * other member, and a member whose SSL file does not exist exits with an error. The second test
 * checks that two system properties send the group layer's log lines to standard error instead of
 * the cache log.
 */
package oracle.ias.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two members with SSL over the HTTP transport: disk and stream objects travel as files;
 * the group layer's logging property.
 */
class DistHttpSslTest {
  @TempDir Path dir;

  @Test
  void sslMembersSendFilesOverHttp() throws Exception {
    // keytool runs in the temp directory, so the relative keystore name resolves there, just as it
    // does for the members, which also run in dir.
    Process k = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
        + "keytool", "-genkeypair", "-alias", "grp", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype",
        "PKCS12", "-keystore", "grp.p12", "-storepass", "changeit", "-validity", "2")
        .directory(dir.toFile()).redirectErrorStream(true).start();
    // With &&, exitValue is read only after waitFor has returned true, so it never throws for a
    // process still running.
    assertTrue(k.waitFor(60, TimeUnit.SECONDS) && k.exitValue() == 0);
    Files.write(dir.resolve("ssl.properties"), ("provider = org.bouncycastle.jce.provider.BouncyCastleProvider\n"
        + "protocol = TLS\nalgorithm = SunX509\nkeystoreType = PKCS12\nkeystorePassword = changeit\n"
        + "keystore = grp.p12\n").getBytes());
    int port = DistMember.freePort();
    for (String n : new String[] {"a", "b", "x"}) {
      DistMember.config(dir, n, port, "disk-" + n, "<transport>HTTP</transport><useSSL>true</useSSL>"
          + "<sslConfigFile>" + (n.equals("x") ? "none" : "ssl") + ".properties</sslConfigFile>", "");
    }
    Path ac = dir.resolve("a.xml");
    // Only a's log level changes, from TRACE to DEBUG; the "protocol=TLS" line checked below must
    // still appear at DEBUG.
    Files.write(ac, new String(Files.readAllBytes(ac)).replace("TRACE", "DEBUG").getBytes());
    DistMember a = DistMember.start(dir, "a"), b = null, x = null;
    try {
      b = DistMember.start(dir, "b");
      assertTrue(new String(Files.readAllBytes(dir.resolve("a.log"))).contains("protocol=TLS"));
      for (DistMember m : new DistMember[] {a, b}) {
        assertEquals("ok", m.cmd("region l DL"));
      }
      assertEquals("ok", a.cmd("put l k v D"));
      // "net" makes b's loader search the other members, so the value comes from a's cache.
      assertEquals("v", b.cmd("load l k net"));
      assertEquals("file:disk f", a.cmd("load l f disk"));
      // "0" makes b's loader ask the member with cache id 0 for f, and the reply shows the same
      // file text that a's loader wrote.
      assertEquals("file:disk f", b.cmd("load l f 0"));
      assertEquals("stream:stream s", a.cmd("load l s stream"));
      assertEquals("stream:stream s", b.cmd("load l s 0"));

      // x is built with the plain constructor, not start, because it is expected to exit without
      // ever printing ready; output waits for that exit.
      x = new DistMember(dir, DistMember.class.getName(), "x.xml");
      String out = x.output(60);
      assertTrue(out.contains("Invalid SSL configuration: "), out);
    } finally {
      for (DistMember m : new DistMember[] {a, b, x}) {
        if (m != null) {
          m.kill();
        }
      }
    }
  }

  @Test
  void loggingPropertyTurnsGroupLogToStandardError() throws Exception {
    DistMember.config(dir, "g", DistMember.freePort(), "disk-g", "", "");
    Path gc = dir.resolve("g.xml");    // at INFO the cache log would take the line without the property
    Files.write(gc, new String(Files.readAllBytes(gc)).replace("TRACE", "INFO").getBytes());
    // The first -D option fills the constructor's main slot and the rest follow as arguments, so
    // the JVM sees both options before the class name and config file.
    DistMember g = new DistMember(dir, "-Doracle.ias.cache.group.logging=true",
        "-Doracle.ias.cache.group.loglevel=INFO", DistMember.class.getName(), "g.xml");
    try {
      // other holds every line that is not a reply; standard error lands there because the process
      // merges it into standard output.
      assertTrue(g.reply(60).startsWith("ready"), g.other.toString());
      assertTrue(g.other.toString().contains("GroupCommunication is initialized."), g.other.toString());
      // Without the "[Grp]"-tagged line in g.log, the message seen on standard error did not also
      // go to the cache log.
      assertFalse(new String(Files.readAllBytes(dir.resolve("g.log"))).contains("[Grp] GroupCommunication is initialized."));
    } finally {
      g.kill();
    }
  }
}
