package oracle.ias.cache.group;

import java.io.IOException;
import java.net.Socket;

public class EndPoint {

  Address addr; // Address of this endpoint
  Socket s; // Socket that connects to this addr
  Receiver handler; // Handler that is handling this socket.
  /**
   * A zero-length array used only as a monitor for this connection.
   */
  byte[] lock; // Lock to coordinate all the activities on this pipe
  long counter;

  StreamHandler m_sh;

  EndPoint(Address a, Socket s) throws GroupException,
                            IOException {
    addr = a;
    this.s = s;
    m_sh = new StreamHandler(s);
    lock = new byte[0];
    counter = 0;
  }

  public StreamHandler getStreamHandler(){
    return m_sh;
  }

  public void write(Packet p) throws IOException, GroupException {
    m_sh.write(p);
  }

  public Packet read() throws IOException, GroupException {
    return m_sh.read();
  }

  public void reset() throws IOException {
    m_sh.reset();
  }

  public String getShortName(){
    return new String(
           addr.getIPString()+
           ":"+
           addr.getPort());
  }

  public String toString(){
    StringBuffer retVal = new StringBuffer();
    retVal.append(addr);
    retVal.append(", Socket= ");
    retVal.append(s);
    retVal.append("\n");

    return retVal.toString();
  }

  public void close(){
    close(false);
  }

  /**
   * force skips stopping the receiving handler, so only the stream and socket are closed. Errors
   * are swallowed.
   */
  public void close(boolean force){
    try{
      // close the listener first so the its activity won't affect
      // the streamhandler.
      if(!force) handler.stopit();
      m_sh.close();
      s.close();
    }
    catch(Exception e){
    }
  }

  public void finalize(){
    close();
  }

  void dump(){
    GroupCommunication.log("--- EndPoint Dump ---");
    GroupCommunication.log(toString());
  }
}
