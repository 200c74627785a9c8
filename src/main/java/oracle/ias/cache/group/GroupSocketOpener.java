/*
 * Opens a plain or SSL client socket on a separate daemon thread so the caller can bound how long
 * the connect takes. createSocket starts a thread running this object, waits up to the timeout
 * with join, then reads the socket or exception that run left in the shared fields. The
 * m_hasTimedOut flag is set and read under the object's lock. If the caller sets it false first,
 * the caller takes a socket that arrives late; if it is set true, run closes that socket.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class GroupSocketOpener implements Runnable {

    String  m_host;
    int     m_port;
    int     m_timeout;
    boolean m_secure;

    Socket  m_socket = null;
    IOException m_err = null;
    boolean m_hasTimedOut = false;

    public GroupSocketOpener(InetAddress host, int port, int timeout)
    {
        // Resolves the address to a host name before delegating, so every constructor ends up
        // storing a string host.
        this(host.getHostName(), port, timeout);
    }

    public GroupSocketOpener(String host, int port, int timeout)
    {
        this(host, port, timeout, false);
    }

    public GroupSocketOpener(InetAddress host, int port, int timeout, boolean secure)
    {
        this(host.getHostName(), port, timeout, secure);
    }

    public GroupSocketOpener(String host, int port, int timeout,
                             boolean secure)
    {
        m_host = host;
        m_port = port;
        m_timeout = timeout;
        m_secure = secure;
    }

    public Socket createSocket() throws IOException
    {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.setName(new StringBuffer()
                      .append("Group Socket Opener: ")
                      .append(m_host).append(":").append(m_port).toString());
        t.start();
        try{
            // join waits at most m_timeout milliseconds; a timeout of zero makes join wait until
            // the connect attempt finishes.
            t.join(m_timeout);
        } catch(InterruptedException e){
            t.interrupt();
        }
        if (m_err != null) {
            throw m_err;
        }
        synchronized (this) { // with run's check, a late socket is either returned or closed
            m_hasTimedOut = m_socket == null;
        }
        if (m_hasTimedOut) { // we timed-out
            throw new IOException(new StringBuffer()
                                  .append("Socket connection timed out: ")
                                  .append(m_host).append(":").append(m_port)
                                  .toString());
        }
        return m_socket;
    }

    public void run()
    {
        try{
            if (m_secure) {
                m_socket = SSLManager.getInstance().createSSLSocket(m_host, m_port);
            }
            else {
                m_socket = new Socket(m_host, m_port);
            }
        }catch(IOException e){
            m_err = e;
        }
        // the caller already gave up waiting, so drop the late connection
        synchronized (this) {
        if (m_hasTimedOut) {
            try{
                m_socket.close();
            }catch(Exception e){}
            m_socket = null;
            m_err = null;
        }
        }
    }
}
