package oracle.ias.cache.group;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The common connection layer to encapsulate the HTTP connection as well as
 * default JAVA connection.
 *
 */
public class StreamHandler
{

  Socket m_s;
  /**
   * The mode is read once per instance; the fields of the other mode stay null.
   */
  int m_mode=GroupCommunication.getMode();

  ObjectInputStream m_ois;
  ObjectOutputStream m_oos;

  BufferedOutputStream m_bos;
  BufferedInputStream  m_bis;

  HttpHandler m_http_handler;

public StreamHandler(Socket s) throws GroupException, IOException
{
  if (s == null) 
  {
    throw new GroupException(GroupCommunication.EXP_GRP_SOCKETINITFAIL);
  }

  m_s = s;

  // For any other mode no streams are created; write and reset do nothing and read returns null.
  if (m_mode == GroupConfig.MODE_OBJSTREAM)  // IN-JAVA Networking or TCP/IP
  {
    // The output stream is created first because ObjectOutputStream writes its header at
    // construction, and the peer's input side needs that header.
    m_oos = new ObjectOutputStream(m_s.getOutputStream());
    m_ois = new PacketInputStream(m_s.getInputStream());
  }
  else if (m_mode == GroupConfig.MODE_HTTPSTREAM)  // HTTP Networking
  {
    GroupConfig gconf = GroupCommunication.getGroupConfig();
    int receiveSize = gconf.getReceiveBufferSize();
    int sendSize = gconf.getSendBufferSize();
    m_bis = new BufferedInputStream (m_s.getInputStream(), receiveSize); 
    m_bos = new BufferedOutputStream(m_s.getOutputStream(),sendSize); 
    m_http_handler = new HttpHandler(m_bis, m_bos);
  }
}


/**
 * Send packet to remote side.
 *
 * @param packet the message packet
 * @throws IOException
 * @throws GroupException
 */
public void write(Packet packet) throws IOException, GroupException
{
  if (m_mode == GroupConfig.MODE_OBJSTREAM)  // IN-JAVA Networking or TCP/IP
  {
    m_oos.writeObject(packet);
      // Flushing sends the packet now instead of leaving it in the buffer.
      m_oos.flush();
  }
  else if (m_mode == GroupConfig.MODE_HTTPSTREAM)  // HTTP Networking
  {
    HttpPacket hp = new HttpPacket(packet);
    m_http_handler.write (hp);
  }
}

/**
 * Receive packet from remote side.
 *
 * @return message packet
 * @throws IOException
 * @throws GroupException
 */
public Packet read() throws IOException, GroupException
{
  Packet packet = null;

  try 
  {
    if (m_mode == GroupConfig.MODE_OBJSTREAM)  // IN JAVA Networking
    {
      packet = (Packet) m_ois.readObject();
    }
    else if (m_mode == GroupConfig.MODE_HTTPSTREAM)  // HTTP Networking
    {
      packet = m_http_handler.read ();
    }
  }
  catch (Exception ex) 
  {
    // Every read failure, including a class or cast failure, reaches callers as GroupException
    // with the original cause kept.
    throw new GroupException(ex.getMessage(), ex);
  }

  return packet;
}

/**
 * Reset the stream.
 */
public void reset() throws IOException {
  if (m_mode == GroupConfig.MODE_OBJSTREAM) {
    // Clears the back-reference table, so a later write of the same object sends its current state
    // and the table stops growing.
    m_oos.reset();
  }
  else if (m_mode == GroupConfig.MODE_HTTPSTREAM) 
  {
  }
}

/**
 * Close the stream.
 */
public void close() throws IOException
{
  if (m_mode == GroupConfig.MODE_OBJSTREAM)
  {
    m_oos.close();
    m_ois.close();
  }
  else
  {
    m_bos.close();
    m_bis.close();
  }
}


}
