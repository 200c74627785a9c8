/*
 * Ties a bound server socket to its group address and to the handler thread that accepts on it.
 * The handler is not set by the constructor and must be assigned before close or toString is used.
 * close stops the handler's loop first, then closes the socket to break a blocked accept.
 */
package oracle.ias.cache.group;

import java.net.ServerSocket;

/**
 * The information of the server socket.
 *
 */
public class ServerSocketEndPoint
{

  ServerSocket ss;
  Address addr;

  ServerSocketHandler handler;

public ServerSocketEndPoint(Address addr, ServerSocket ss)
{
  this.ss = ss; 
  this.addr = addr;
}

public void close()
{
  // Any failure during shutdown is ignored, so close never throws.
  try
  {
    handler.stopit();
    ss.close();
  }
  catch (Exception ex)
  {
  }
}

public String toString()
{
  return new String(
    "addr="+addr+
    " serversocket="+ss+
    " serversocketreceiver="+handler+
    " isAlive="+((Thread)handler).isAlive()
  );
}

void dump()
{
  GroupCommunication.log("--- ServerSocketEndPoint Dump ---");
  GroupCommunication.log(this.toString());
}

}
