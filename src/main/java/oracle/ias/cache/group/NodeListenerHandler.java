/*
 * Serves one connection accepted by the node listener on its own daemon thread. It reads a single
 * packet from the socket through a StreamHandler and answers coordinator requests, election votes
 * and stop requests, then closes the socket whatever happened. Each reply is addressed back to the
 * packet's source, with the local transport address as sender.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;

// ---------------------------------------------------------------------------
//  NodeListenerHandler
//
//  Oracle Internet Application Server Distributed Objects Cache
//
//  A thread that handles packets received by the node listener.
// ---------------------------------------------------------------------------
class NodeListenerHandler extends Thread 
{
    public NodeListenerHandler(Socket s)
    {
        s_ = s;
        // Daemon status means a handler still blocked on a slow peer does not keep the JVM from
        // exiting.
        this.setDaemon(true);
    }

    // -----------------------------------------------------------------------
    // run
    //
    // Reads one packet from the socket, answers it and closes the socket.
    // -----------------------------------------------------------------------
    public void run()
    {
        try {
            // The socket is in the thread name so a thread dump shows which peer each handler
            // serves.
            this.setName("Node Listener Handler for socket: " + s_);

            // gets the input and output stream of the client
            StreamHandler sh = new StreamHandler(s_);

            // gets the first packet from the node.
            Packet pp = sh.read();

            if(pp.type == Packet.REQ_COORDINATOR) {
                // if request for coordinator, send the coordinator address.
                Address coord_addr = FailureDetector.getCoordinator();
                // The reply carries the current coordinator address as its message, with attribute
                // 0 (NORMAL).
                Packet pkt = new Packet(Packet.COORDINATOR, 0, 
                                        Transport.getLocalAddress(),
                                        pp.source, coord_addr);
                sh.write(pkt);
            }
            else if(pp.type == Packet.ELECT_COORDINATOR) {
                Serializable serializable = pp.getMessage();
                // A vote is recorded only when the payload is an ElectionNotification; any other
                // payload is ignored, but the empty ELECT_COORDINATOR reply below is sent either
                // way.
                if (serializable != null && (serializable instanceof ElectionNotification))
                    Transport.addElectionVote((ElectionNotification)serializable);
                Packet rspPkt = 
                    new Packet(Packet.ELECT_COORDINATOR, 0, 
                               Transport.getLocalAddress(), pp.source, null);
                sh.write(rspPkt);
            } else if(pp.type == Packet.STOP_NODELISTENER) {
                Packet rspPkt = 
                    new Packet(Packet.STOP_NODELISTENER, 
                               0, Transport.getLocalAddress(), pp.source, 
                               Transport.getLocalAddress());
                sh.write(rspPkt);
                // The reply, which names this node as its message, is written before the listener
                // is stopped, so the requester gets its answer first.
                Transport.stopNodeListener();
            } else {
                if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                    GroupCommunication.log("Invalid Packet Type: " + pp.type);
            }
        } catch(SocketException expt) {
            if(GroupCommunication.shouldLog(GroupCommunication.WARNING))
                GroupCommunication.log("Got socket exception.", expt);
        } catch(Exception expt) {
            if(GroupCommunication.shouldLog(GroupCommunication.INFO))
                GroupCommunication.log("NodeListenerHandler exception.", expt);
        } finally {
            // Runs on every path, including failed reads and unknown packet types, so each handler
            // releases its socket; errors from close are ignored.
            if (s_ != null){
                try {s_.close();} catch (Exception e) {}
            }
        }
    }

    private Socket s_;
}
