/*
 * Builds one process-wide SSL context from an SSLConfig and hands out SSL sockets made from it.
 * The constructor registers a security provider named by class, loads one keystore from the
 * configured stream, uses it both for this side's keys and for the certificates it trusts, and
 * initialises the context. Callers must call init before getInstance, which returns null until
 * then. The factory getters fall back to the JVM default SSL factories when no context is set. The
 * server-socket path also turns on mandatory client authentication when the config asks for it.
 */
package oracle.ias.cache.group;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The class to manage SSL system.
 */

public class SSLManager
{

/**
 * Holds the single shared instance; it stays null until init succeeds, and a later successful init
 * replaces it.
 */
private static SSLManager s_ssl_mgr = null;

/**
 * Kept after construction because createSSLServerSocket reads the client-authentication flag from
 * it on every call.
 */
private SSLConfig m_ssl_conf;


  /**
   * Set together in the constructor; the context is initialised from the key and trust managers
   * built from the one keystore.
   */
  SSLContext m_ctx;
  KeyManagerFactory m_kmf;
  TrustManagerFactory m_tmf;
  KeyStore m_ks;


private SSLManager (SSLConfig ssl_conf) throws Exception 
{
  m_ssl_conf = ssl_conf;

  // get configuration values
  String protocol = m_ssl_conf.getProtocol();
  String algorithm = m_ssl_conf.getAlgorithm();
  String keyStoreType = m_ssl_conf.getKeyStoreType();
  String keyStorePassword = m_ssl_conf.getKeyStorePassword();
  String providerName = m_ssl_conf.getProviderName();
  // The password is masked in the debug log while the other settings are printed as given.
  if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
  {
    GroupCommunication.log(
      "protocol="+protocol+
      " algorithm="+algorithm+
      " keyStoreType="+keyStoreType+
      " keyStorePassword=*****"
    );
  }

  // The stream is only consumed later by m_ks.load.
  InputStream stream = m_ssl_conf.getKeyStoreInputStream();

  try 
  {
    // The provider is built reflectively from its class name, so it must have an accessible
    // no-argument constructor. Each reflection failure is wrapped in a GroupException that names
    // the provider.
    Security.addProvider((Provider) Class.forName(providerName).newInstance());
  }
  catch (InstantiationException ie)
  {
    throw new GroupException(
      GroupCommunication.EXP_GRP_SSL_PROVIDER_INSTANTIATION+providerName, ie);
  }
  catch (IllegalAccessException iae)
  {
    throw new GroupException(
      GroupCommunication.EXP_GRP_SSL_PROVIDER_INSTANTIATION+providerName, iae);
  }
  catch (ClassNotFoundException cnfe)
  {
    throw new GroupException(
      GroupCommunication.EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND+providerName, cnfe);
  }
  catch (ClassCastException cce)
  {
    // This branch passes no cause, so only the provider name and message text reach the caller.
    throw new GroupException(providerName+
      GroupCommunication.EXP_GRP_SSL_PROVIDER_CLASSCAST);
  }

  // The same passphrase both opens the keystore and unlocks its private keys in m_kmf.init.
  char[] passphrase = keyStorePassword.toCharArray();

    m_ctx = SSLContext.getInstance(protocol);
    m_kmf = KeyManagerFactory.getInstance(algorithm);
    m_tmf = TrustManagerFactory.getInstance(algorithm);
    m_ks = KeyStore.getInstance(keyStoreType);
    m_ks.load(stream, passphrase);
    m_kmf.init(m_ks, passphrase);
    // The keystore must be loaded before either factory is initialised. Because trust is taken
    // from the same keystore, a peer is accepted only if its certificate chains to an entry in
    // this keystore.
    m_tmf.init(m_ks);
  // init SSL context
    m_ctx.init(m_kmf.getKeyManagers(), m_tmf.getTrustManagers(), null);
}

/**
 * Create the only instance of SSLManager.
 *
 * @param ssl_conf instance of SSLConfig class
 * @throws Exception
 */
public static void init(SSLConfig ssl_conf) throws Exception
{
  // A null config is rejected before any provider or keystore work, leaving any earlier instance
  // in place.
  if (ssl_conf == null) 
  {
    throw new GroupException(GroupCommunication.EXP_GRP_SSL_CONFIG);
  }

  // If construction throws, the field keeps its previous value.
  s_ssl_mgr = new SSLManager(ssl_conf);
}

/**
 * Obtains the only instance of SSLManager.
 *
 * @return the only instance of SSLManager
 */
public static SSLManager getInstance()
{
  return s_ssl_mgr;
}

/**
 * Obtains ServerSocketFactory for SSL system. 
 *
 * @return SSLServerSocketFactory
 */
public SSLServerSocketFactory getServerSocketFactory()
{
  SSLServerSocketFactory ssf = null;
  
  // A null context means the JVM default factory is used, which relies on the standard
  // javax.net.ssl system properties and not on SSLConfig.
  if (m_ctx != null) 
  {
    ssf = m_ctx.getServerSocketFactory();
    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
    {
      GroupCommunication.log("Got secure ServerSocketFactory");
    }
  }
  else 
  {
    ssf = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
    {
      GroupCommunication.log("Got default secure ServerSocketFactory");
    }
  }

  return ssf;
}

/**
 * Create ServerSocket.
 *
 * @param port port number
 * @param backlog backlog value
 * @param address the local address to bind to
 * @return ServerSocket
 * @throw IOException
 */
public ServerSocket createSSLServerSocket(int port, int backlog
                                         ,InetAddress address)
  throws IOException
{
  if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
  {
    GroupCommunication.log("Create Secure Server Socket");
  }

  // ask the factory for a ServerSocket
  ServerSocket ss = getServerSocketFactory().createServerSocket(port
                                                               ,backlog
                                                               ,address);

  // The socket comes from an SSLServerSocketFactory, so the later cast to SSLServerSocket for
  // client authentication holds.
  if (ss == null) 
  {
    throw new IOException(GroupCommunication.EXP_GRP_SSL_SSOCKET);
  }

  // require client authentication if configured
  if (m_ssl_conf.getClientAuth()) {
    ((SSLServerSocket)ss).setNeedClientAuth(true);
  }

  return ss;
}

/**
 * Obtains SocketFactory for SSL system. 
 *
 * @return SSLSocketFactory
 */
public SSLSocketFactory getSocketFactory()
{
  SSLSocketFactory sf = null;
  
  if (m_ctx != null) {
    sf = m_ctx.getSocketFactory();
    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
    {
      GroupCommunication.log("Got secure SocketFactory");
    }
  }
  else {
    sf = (SSLSocketFactory)SSLSocketFactory.getDefault();
    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
    {
      GroupCommunication.log("Got default secure SocketFactory");
    }
  }

  return sf;
}

/**
 * Create Socket.
 *
 * @param hostname host name
 * @param port port number
 * @return Socket
 * @throw IOException
 */
public Socket createSSLSocket(String hostname, int port) throws IOException
{
  Socket socket = null;

  // ask the factory for a Socket 
  SSLSocketFactory ssf = getSocketFactory();

  if (ssf != null) 
  {
    socket = ssf.createSocket(hostname, port);

    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
    {
      GroupCommunication.log("created secure Socket");
    }
  } 
  else 
  {
    if ( GroupCommunication.shouldLog(GroupCommunication.DEBUG)) 
    {
      GroupCommunication.log("no SSLSocketFactory!");
    }
  }

  // Both a missing factory and a null socket end in the same IOException, so callers see one
  // failure type.
  if (null == socket) throw new IOException(GroupCommunication.EXP_GRP_SSL_SOCKET);

  return socket;
}

}
