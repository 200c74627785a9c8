/*
 * Each public call opens its own JNDI LDAP context, does its reads or one search, and closes the
 * context in a finally block, so no connection lasts beyond the call. The three version getters
 * read one attribute of one fixed entry through readOne. The two listers search the direct
 * children of a base entry through list. The database lookups always bind over SSL: getDBPassword
 * reads an attribute of the schema entry under the database entry, and getDBConnect follows the
 * database entry's see-also reference to a net descriptor. isListenerUp only opens and closes a
 * TCP socket.
 */
package oracle.ias.repqueries;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Reads the installation's entries from the directory server over JNDI LDAP (LDAPS when asked, always for
 * the database queries), binding as the given DN, and checks whether a TCP listener answers.
 */
public class RepositoryQueries implements IASConstantsInterface
{

    /** With ORACLE_PRODUCTS_DN: the single sign-on entry, cn=SSO, cn=Products, cn=OracleContext. */
    private static final String SSO_DN = "cn=SSO";

    public RepositoryQueries()
    {
    }

    /**
     * A null useSSL counts as false. The result is the attribute's first value, or null when the
     * entry lacks the attribute; a missing entry fails with a NamingException from the server
     * call.
     */
    public String getOIDVersion(String host, String port, String user, String password, Boolean useSSL)
        throws NamingException
    {
        return readOne(host, port, user, password, Boolean.TRUE.equals(useSSL), BASE_DN + ", " + SCHEMA_VERSION_DN, ORCL_PRODUCT_VERSION);
    }

    public String getDIPVersion(String host, String port, String user, String password, Boolean useSSL)
        throws NamingException
    {
        return readOne(host, port, user, password, Boolean.TRUE.equals(useSSL), DIP_DN + ", " + ORACLE_PRODUCTS_DN, ORCL_PRODUCT_VERSION);
    }

    public String getSSOVersion(String host, String port, String user, String password, Boolean useSSL)
        throws NamingException
    {
        return readOne(host, port, user, password, Boolean.TRUE.equals(useSSL), SSO_DN + ", " + ORACLE_PRODUCTS_DN, ORCL_PRODUCT_VERSION);
    }

    /**
     * Returns the named attribute of each direct child of the instances entry that has the given
     * object class. Children without the attribute are skipped, so no match gives an empty array.
     */
    public String[] getIASInstances(String host, String port, String user, String password, Boolean useSSL)
        throws NamingException
    {
        return list(host, port, user, password, useSSL, IAS_INSTANCES_DN, ORCL_APPLICATION_ENTITY, ORCL_APPLICATION_CN);
    }

    public String[] getInfrastructureDatabases(String host, String port, String user, String password, Boolean useSSL)
        throws NamingException
    {
        return list(host, port, user, password, useSSL, IAS_INF_DN, ORCL_REFERENCE_OBJECT, ORCL_REFERENCE_NAME);
    }

    /**
     * This always binds over SSL on sslPort. Rdn.escapeValue turns a schema name such as a,b into
     * a\,b, so the value stays one RDN and does not split the DN.
     */
    public String getDBPassword(String host, String sslPort, String user, String password, String schemaName, String dbName)
        throws NamingException
    {
        return readOne(host, sslPort, user, password, true, ORCL_RESOURCE_NAME + "=" + Rdn.escapeValue(schemaName) + ", " + dbDN(dbName), ORCL_PWD_ATTR);
    }

    public String getDBConnect(String host, String sslPort, String user, String password, String schemaName, String connectFormat, String dbName)
        throws NamingException
    {
        DirContext ctx = connect(host, sslPort, user, password, true);
        try
        {
            // The see-also value names the entry that holds the net descriptor. Without it there
            // is nothing to follow, so the call fails here instead of reading a null DN.
            String dbEntry = read(ctx, dbDN(dbName), SEE_ALSO);
            if(dbEntry == null)
                throw new NamingException("no " + SEE_ALSO + " in " + dbDN(dbName));
            String descriptor = read(ctx, dbEntry, ORCL_NETDESC_STRING);
            // A connectFormat that is not a number throws NumberFormatException before any case is
            // tried.
            switch(Integer.parseInt(connectFormat))
            {
            case JDBC_THIN_CONNECT:
                // Gives host:port:sid: host and port come from the descriptor and the SID from the
                // see-also entry.
                return descValue(descriptor, "HOST") + ":" + descValue(descriptor, "PORT") + ":" + read(ctx, dbEntry, ORCL_SID);
            case ORCL_NET_DESC:
                return descriptor;
            case ORCL_NET_SERVICE_NAME:
                return descValue(descriptor, "SERVICE_NAME");
            default:
                throw new NamingException("unknown ConnectFormat " + connectFormat);
            }
        }
        finally
        {
            ctx.close();
        }
    }

    public boolean isListenerUp(String host, String port, String serviceName)
    {
        // try-with-resources closes the socket whether or not the connect works. The listener
        // counts as up once the TCP handshake finishes within 5000 ms.
        try(Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
            return true;
        }
        catch(IOException ioexception)
        {
            // Refused, timed-out and unresolved connects all end here as IOExceptions. A port that
            // is not a number throws NumberFormatException instead, because that is not caught.
            return false;
        }
    }

    private static String dbDN(String dbName)
    {
        return ORCL_REFERENCE_NAME + "=" + Rdn.escapeValue(dbName) + ", " + IAS_INF_DN;
    }

    private static String descValue(String descriptor, String key)
    {
        // The descriptor is upper-cased only to find the key, which callers pass in upper case,
        // and the value keeps its case. For (HOST=db1)(PORT=1521) with key PORT, start moves past
        // 4 + 2 characters for the key, the ( and the =, and the text up to the next ) gives 1521.
        int start = descriptor.toUpperCase().indexOf("(" + key + "=");
        if(start == -1)
            return null;
        start += key.length() + 2;
        return descriptor.substring(start, descriptor.indexOf(')', start)).trim();
    }

    private static DirContext connect(String host, String port, String user, String password, boolean ssl)
        throws NamingException
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_DRIVER);
        env.put(Context.PROVIDER_URL, LDAP_PROTOCOL + host + ":" + port);
        // A provider property, in ms, that limits how long opening the connection may block.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        // Hashtable rejects null values, so a null user or password is left out of the environment
        // instead.
        if(user != null)
            env.put(Context.SECURITY_PRINCIPAL, user);
        if(password != null)
            env.put(Context.SECURITY_CREDENTIALS, password);
        if(ssl)
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        return new InitialDirContext(env);
    }

    private static String read(DirContext ctx, String dn, String attrName)
        throws NamingException
    {
        // Only this one attribute is requested. get returns the first value when there are
        // several, and a missing attribute gives null rather than an exception.
        Attribute attr = ctx.getAttributes(dn, new String[] { attrName }).get(attrName);
        return attr == null ? null : (String)attr.get();
    }

    private static String readOne(String host, String port, String user, String password, boolean ssl, String dn, String attrName)
        throws NamingException
    {
        DirContext ctx = connect(host, port, user, password, ssl);
        try
        {
            return read(ctx, dn, attrName);
        }
        finally
        {
            ctx.close();
        }
    }

    private static String[] list(String host, String port, String user, String password, Boolean useSSL, String base, String objectClass, String attrName)
        throws NamingException
    {
        DirContext ctx = connect(host, port, user, password, Boolean.TRUE.equals(useSSL));
        try
        {
            SearchControls controls = new SearchControls();
            // ONELEVEL_SCOPE matches only the direct children of base, not base itself or anything
            // deeper.
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[] { attrName });
            NamingEnumeration<SearchResult> results = ctx.search(base, "(objectclass=" + objectClass + ")", controls);
            Vector<String> names = new Vector<String>();
            while(results.hasMore())
            {
                Attribute attr = results.next().getAttributes().get(attrName);
                if(attr != null)
                    names.addElement((String)attr.get());
            }
            return names.toArray(new String[names.size()]);
        }
        finally
        {
            ctx.close();
        }
    }
}
