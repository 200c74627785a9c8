/*
 * Accepts incoming connections on an endpoint's server socket in a daemon thread and starts a new
 * Receiver thread for each accepted socket, so one slow peer never blocks the next accept. stopit
 * only clears the loop flag, which is checked between accepts. A blocked accept ends when the
 * socket is closed and throws SocketException, and the thread then returns.
 */
package oracle.ias.cache.group;

import java.net.Socket;
import java.net.SocketException;

/**
 * The class to wait for request from another server.
 *
 */
class ServerSocketReceiver extends Thread implements ServerSocketHandler
{

boolean run=true;

ServerSocketEndPoint ssep;

public ServerSocketReceiver(ServerSocketEndPoint ssep)
{
  super();

  this.ssep = ssep;

  String ep = null;
  if (this.ssep != null && this.ssep.ss != null) 
  {
      ep = this.ssep.ss.getInetAddress().getHostAddress()+":"+
          this.ssep.ss.getLocalPort();
  }
  // The name shows host:port, or "null" when there is no endpoint or socket.
  setName("Server Socket Receiver [" + ep + "]");
  setDaemon(true);
}

/**
 * Start the Server Socket Receiver
 */
public void run()
{
  if (GroupCommunication.shouldLog(GroupCommunication.TRACE)) 
  {
    GroupCommunication.log(getName() + " is started.");
  }
  while (run)
  {
    try
    {
      if (ssep.ss != null)
      {
        Socket s=ssep.ss.accept();
        Receiver r=new Receiver(s);
        r.start();  // handle the connection in its own thread
      }
    }
    catch (SocketException ex)
    {
      // The server socket was closed; close it and stop receiving
      try
      {
        ssep.ss.close();
      }
      catch (Exception ex2)
      {
      }

      // The closure is logged only once group communication reports ready.
      if (GroupCommunication.isReady())
      {
      if (GroupCommunication.shouldLog(GroupCommunication.INFO))
      {
        GroupCommunication.log("ServerSocketReceiver is closed.",ex);
      }
      }
      return;
    }
    catch (Exception ex)
    {
      // Other accept errors are logged and the loop retries, so a single failed accept does not
      // stop the receiver.
      if (GroupCommunication.isReady()) {
        if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
          GroupCommunication.log("accept failure.",ex);
        }
      }
    }
  }
}

public void stopit()
{
  run = false;
}

}
