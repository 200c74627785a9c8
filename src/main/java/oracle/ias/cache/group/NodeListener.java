/*
 * A daemon thread that accepts connections on the endpoint's server socket and starts a new
 * NodeListenerHandler thread for each accepted socket. It runs until stopit clears run and closes
 * the socket; closing a ServerSocket makes a blocked accept throw, which ends the wait.
 */
package oracle.ias.cache.group;

import java.net.Socket;
import java.net.SocketException;

class NodeListener extends java.lang.Thread implements ServerSocketHandler
{

    boolean run ;
    ServerSocketEndPoint ssep;
    public NodeListener(ServerSocketEndPoint e)
    {
        run = true;
        ssep = e;
        String s = null;
        if( ssep != null && ssep.ss != null )
        	s = (new StringBuffer()).append(ssep.ss.getInetAddress().getHostAddress()).append(":").append(ssep.ss.getLocalPort()).toString();
        // The name shows host:port, or "null" when there is no socket.
        setName((new StringBuffer()).append("Node Listener [").append(s).append("]").toString());
        setDaemon(true);
    }

    public void run()
    {
        NodeListenerHandler handler = null;
        if( GroupCommunication.shouldLog(GroupCommunication.TRACE) )
            GroupCommunication.log((new StringBuffer()).append(getName()).append(" is started.").toString());

        while (run)
            try
            {
                if( ssep.ss != null )
                {
                    Socket s = ssep.ss.accept();
                    handler = new NodeListenerHandler(s);
                    handler.start();
                }
            }
            catch( SocketException e )
            {
                // Errors are logged only while run is set and the group is ready, so the exception
                // caused by closing the socket in stopit is not logged.
                if( run && GroupCommunication.isReady() && GroupCommunication.shouldLog(GroupCommunication.INFO) )
                {
                    GroupCommunication.log("Got socket exception.", e);
                }
            }
            catch( Exception e )
            {
                if( run && GroupCommunication.isReady() && GroupCommunication.shouldLog(GroupCommunication.ERROR) )
                {
                    GroupCommunication.log("NodeListener exception.", e);
                }
            }

        if( GroupCommunication.shouldLog(GroupCommunication.TRACE) )
            GroupCommunication.log((new StringBuffer()).append(getName()).append(" is terminated.").toString());
    }

    /**
     * Clearing run first lets the loop end once the close makes accept throw.
     */
    public void stopit()
    {
        run = false;
        try
        {
            ssep.ss.close();
        }
        catch( Exception exception) { }
    }
}
