package oracle.ias.repqueries;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.*;
import com.unboundid.util.ssl.*;
import java.io.File;
import java.net.*;
import java.nio.file.*;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiil.*;
import oracle.sysman.oii.oiis.*;
import oracle.sysman.oii.oiix.OiixPlatform;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class RepQueriesTest
{
    /**
     * Shared by every test: it holds the keystore, the generated scripts and the scratch folder.
     */
    @TempDir static Path tmp;
    static InMemoryDirectoryServer server;
    /**
     * jvmDefault is kept so that it can be restored in stopServer; trusting is kept so that
     * directoryFaults can reinstall it.
     */
    static SSLContext jvmDefault, trusting;
    static String ldapPort, ldapsPort;

    /** Calls a query the way the host does: by class name, cast to OiilQuery, with name/value inputs. */
    static Object run(String cls, Object... nv) throws Exception
    {
        Vector<Object> in = new Vector<Object>();
        // nv alternates names and values, so it must have even length; an odd count throws
        // ArrayIndexOutOfBoundsException, and each name must be a String.
        for(int i = 0; i < nv.length; i += 2)
            in.add(new OiilActionInputElement((String)nv[i], nv[i + 1]));
        // Every call builds a new instance, so the query class needs a public no-argument
        // constructor.
        return ((OiilQuery)Class.forName("oracle.ias.repqueries." + cls).newInstance()).performQuery(in);
    }

    static Object ldap(String cls, String port, String pw, boolean ssl) throws Exception
    {
        return run(cls, "oidHost", "127.0.0.1", "oidPort", port, "oidUser", "cn=admin", "oidPassword", pw, "useSSL", ssl);
    }

    static Object db(String cls, String schema, String format) throws Exception
    {
        // Database queries always go over the LDAPS port; a null format passes an input element
        // whose value is null.
        return run(cls, "oidHost", "127.0.0.1", "oidSSLPort", ldapsPort, "oidUser", "cn=admin", "oidPassword", "secret",
            "SchemaName", schema, "GlobalDBName", "infra.example", "ConnectFormat", format);
    }

    /**
     * Writes a /bin/sh script under tmp, creating parent folders first, so these tests need a
     * POSIX shell.
     */
    static File script(String path, String body) throws Exception
    {
        File f = tmp.resolve(path).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
        f.setExecutable(true);
        return f;
    }

    @BeforeAll
    static void startServer() throws Exception
    {
        String ks = tmp.resolve("ks.p12").toString();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks,
            "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-alias", "s", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        // exitValue is reached only if waitFor returned true, so it never throws for a process
        // that is still running.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("cn=OracleContext", "cn=oracleschemaversion");
        // A null schema turns off schema checking, so the fixture entries load whatever attributes
        // they use.
        cfg.setSchema(null);
        // Only this DN and password can bind; the "wrong" password in directoryFaults makes the
        // bind fail.
        cfg.addAdditionalBindCredentials("cn=admin", "secret");
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose free ports; the listener names "L" and "S" are used to
        // read those ports back below.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("L", lo, 0, null), InMemoryListenerConfig.createLDAPSConfig("S", lo, 0,
            new SSLUtil(new KeyStoreKeyManager(ks, "secret".toCharArray(), "PKCS12", null), null).createSSLServerSocketFactory(), null));
        server = new InMemoryDirectoryServer(cfg);
        // true clears the directory before the import, so only the fixture entries exist.
        server.importFromLDIF(true, new File(RepQueriesTest.class.getResource("/repqueries/fixture.ldif").toURI()));
        server.startListening();
        ldapPort = "" + server.getListenPort("L");
        ldapsPort = "" + server.getListenPort("S");
        // The queries use the JVM's default SSL context: trust the test certificate there, and only for this class.
        jvmDefault = SSLContext.getDefault();
        // The trust store checks validity dates, and the keytool certificate is valid for two days
        // from creation.
        trusting = new SSLUtil(new TrustStoreTrustManager(ks, "secret".toCharArray(), "PKCS12", true)).createSSLContext();
        SSLContext.setDefault(trusting);
    }

    @AfterAll
    static void stopServer()
    {
        SSLContext.setDefault(jvmDefault);
        server.shutDown(true);
    }

    @Test
    void versions() throws Exception
    {
        assertEquals("1.0.0-base", ldap("GetOIDVersion", ldapPort, "secret", false));
        // The same entry read over LDAPS with useSSL set gives the same value as the plain
        // listener.
        assertEquals("1.0.0-base", ldap("GetOIDVersion", ldapsPort, "secret", true));
        assertEquals("2.0.0-dip", ldap("GetDIPVersion", ldapPort, "secret", false));
        assertEquals("3.0.0-sso", ldap("GetSSOVersion", ldapPort, "secret", false));
    }

    @Test
    void lists() throws Exception
    {
        // assertArrayEquals compares in order, so the query must return the instances in this
        // order.
        assertArrayEquals(new String[] { "inst1.host1.example", "inst2.host2.example" }, (String[])ldap("GetIASInstances", ldapPort, "secret", false));
        assertArrayEquals(new String[] { "infra.example" }, (String[])ldap("GetInfraDB", ldapsPort, "secret", true));
    }

    @Test
    void databaseOverLdaps() throws Exception
    {
        assertEquals("s3cretSchema", db("GetDBPassword", "APPSCHEMA", null));
        assertEquals("dbhost.example:1521:infsid", db("GetDBConnect", "APPSCHEMA", "1"));
        assertTrue(((String)db("GetDBConnect", "APPSCHEMA", "4")).startsWith("(DESCRIPTION=(ADDRESS_LIST="));
        assertEquals("infra.example", db("GetDBConnect", "APPSCHEMA", "5"));
    }

    @Test
    void directoryFaults() throws Exception
    {
        // A failed bind gives null for a single value and an empty array for a list, not an
        // exception.
        assertNull(ldap("GetOIDVersion", ldapPort, "wrong", false));
        assertEquals(0, ((String[])ldap("GetIASInstances", ldapPort, "wrong", false)).length);
        // A missing schema entry fails with a message that carries the JNDI exception name.
        assertTrue(assertThrows(OiilQueryException.class, () -> db("GetDBPassword", "NOSCHEMA", null)).getMessage().contains("NameNotFoundException"));
        assertTrue(assertThrows(OiilQueryException.class, () -> db("GetDBConnect", "APPSCHEMA", "2")).getMessage().contains("ConnectFormat 2"));
        // With the JVM's own default context the test certificate is not trusted, so the LDAPS
        // handshake fails and the query gives null.
        SSLContext.setDefault(jvmDefault);
        try
        {
            assertNull(ldap("GetOIDVersion", ldapsPort, "secret", true));
        }
        finally
        {
            // Restored in finally so the later LDAPS tests still see the trusting context,
            // whatever order they run in.
            SSLContext.setDefault(trusting);
        }
    }

    @Test
    void listeners() throws Exception
    {
        String free;
        // A bound socket with backlog 1 completes TCP connects through its queue without ever
        // calling accept.
        try(ServerSocket up = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            String port = "" + up.getLocalPort();
            assertEquals(true, run("IsListenerUp", "Host", "127.0.0.1", "Port", port, "ServiceName", "x"));
            // The variant that throws is expected to report a live listener as an
            // OiilQueryException with this ID.
            assertEquals("InvalidInputException_name", assertThrows(OiilQueryException.class,
                () -> run("IsListenerUpWithException", "Host", "127.0.0.1", "Port", port, "ServiceName", "x")).getID());
            free = port;
        }
        // The socket is closed here, so the same port is expected to refuse connections and both
        // variants return false.
        assertEquals(false, run("IsListenerUp", "Host", "127.0.0.1", "Port", free, "ServiceName", "x"));
        assertEquals(false, run("IsListenerUpWithException", "Host", "127.0.0.1", "Port", free, "ServiceName", "x"));
    }

    @Test
    void ping() throws Exception
    {
        // Exit codes as asserted: 0 when the host answers, 1 when ping fails or reports a timeout,
        // 2 when the ping program cannot be run.
        assertEquals(0, run("IsHostAlive", "Host", "127.0.0.1", "PingLocation", "ping", "Option", "-c 1 -W 2"));
        assertEquals(1, run("IsHostAlive", "Host", "127.0.0.1", "PingLocation", "false"));
        // The script exits 0 yet prints a timeout line, so the output is also checked, not only
        // the exit code.
        assertEquals(1, run("IsHostAlive", "Host", "127.0.0.1", "PingLocation", script("timedout", "echo Request timed out.").getPath()));
        assertEquals(2, run("IsHostAlive", "Host", "127.0.0.1", "PingLocation", tmp.resolve("noping").toString()));
    }

    @Test
    void clusterName() throws Exception
    {
        // The fake dcmctl prints cluster_a only when its first argument is whichcluster.
        script("oh/dcm/bin/dcmctl", "[ \"$1\" = whichcluster ] && echo cluster_a");
        assertEquals("cluster_a", run("GetClusterName", "OracleHome", tmp.resolve("oh").toString()));
        // A home without dcmctl gives an empty string rather than null.
        assertEquals("", run("GetClusterName", "OracleHome", tmp.resolve("nohome").toString()));
    }

    @Test
    void clusterHostName() throws Exception
    {
        // The cluster stub reads nodes.properties from this folder: the scratch path plus oui/bin
        // plus the platform folder name.
        Path dir = tmp.resolve("scratch/oui/bin/" + OiixPlatform.getCurrentPlatformDirectoryName());
        Files.createDirectories(dir);
        Files.write(dir.resolve("nodes.properties"), "node2=host2.example\n".getBytes());
        System.setProperty("oracle.installer.scratchPath", tmp.resolve("scratch").toString());
        try
        {
            assertEquals("host2.example", run("GetClusterHostName", "NodeName", "node2"));
            // An unknown node makes the stub throw, and the query is expected to turn that into
            // null.
            assertNull(run("GetClusterHostName", "NodeName", "node9"));
        }
        finally
        {
            // Cleared in finally so that the property cannot reach other tests.
            System.clearProperty("oracle.installer.scratchPath");
        }
    }

    @Test
    void topLevelComp() throws Exception
    {
        OiicSessionContext ctx = new OiicSessionContext();
        // The query reads the top-level component ID variable from the installation's session
        // context and returns its name.
        ctx.setVariable(new OiisVariable(OiicSessionContext.TOPLEVEL_COMPONENT_ID, new OiiiCompInstallID("top.component")));
        assertEquals("top.component", run("GetTopLevelComp", "compInstallation", new OiisCompInstallation(ctx)));
        // With no compInstallation input the query returns null.
        assertNull(run("GetTopLevelComp"));
    }
}
