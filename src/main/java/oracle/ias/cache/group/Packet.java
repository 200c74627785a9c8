/*
 * Defines the unit the group transport sends between nodes: a serializable packet holding a type
 * code, a delivery attribute (normal, atomic or total), view and position indexes, source and
 * destination, and an application payload. Constructors stamp each atomic or total packet with a
 * serial number from one of two static counters, and the static sequencer holds a global counter
 * for total ordering; these statics are shared by all packets in the JVM. Equality and ordering
 * combine the global sequence number, the serial number and the source address. Transient fields
 * let a packet carry a file name or input stream locally without serializing them.
 */
package oracle.ias.cache.group;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

// ---------------------------------------------------------------------------
//  Packet
//
//  Oracle Internet Application Server Distributed Objects Cache
//
//  A message exchanged by the group communication transport, carrying
//  its type, ordering attributes, source, destination and payload.
// ---------------------------------------------------------------------------
public class Packet implements Serializable 
{
    /**
     * An explicit serialVersionUID keeps serialized packets readable between nodes; changing it
     * breaks exchange with nodes that still use the old value.
     */
    static final long serialVersionUID = -6576684917038865132L;
    // ------------------------------------------
    // Packet Types 
    // ------------------------------------------
    public static final int PACKET_TOTAL = 24;
    public static final int REQ_COORDINATOR    = 1;
    public static final int COORDINATOR        = 2;
    public static final int REGISTER           = 3;
    public static final int NEW_VIEW           = 4;
    public static final int READY              = 5;
    public static final int OPEN_CONNECTION    = 6;
    public static final int FAILURE_DETECTED   = 7;
    public static final int NEW_COORDINATOR    = 8;
    public static final int BECOME_NODELISTENER= 9;
    public static final int PING               = 10;
    public static final int PING_ACK           = 11;
    public static final int FORWARD            = 13;
    public static final int DELIVER            = 14;
    public static final int FLUSH              = 15;
    public static final int FLUSHOVER          = 16;
    public static final int USER_MSG           = 17;
    public static final int ELECT_COORDINATOR  = 18;
    public static final int TERM               = 20;
    public static final int ACK                = 21;
    public static final int KILL               = 22;
    public static final int STOP_NODELISTENER  = 23;

    /**
     * Indexed by type code, so its length must stay PACKET_TOTAL and each new type constant below
     * 24 needs its name set in the block below; slots 12 and 19 hold names with no constant
     * declared here.
     */
    public static final String[] PACKET_NAMES = new String[PACKET_TOTAL];
    static {
        PACKET_NAMES[0] = "UNKNOWN";
	PACKET_NAMES[1] = "REQ_COORDINATOR";
	PACKET_NAMES[2] = "COORDINATOR";
	PACKET_NAMES[3] = "REGISTER";
	PACKET_NAMES[4] = "NEW_VIEW";
        PACKET_NAMES[5] = "READY";
	PACKET_NAMES[6] = "OPEN_CONNECTION";
	PACKET_NAMES[7] = "FAILURE_DETECTED";
	PACKET_NAMES[8] = "NEW_COORDINATOR";
	PACKET_NAMES[9] = "BECOME_NODELISTENER";
	PACKET_NAMES[10] = "PING";
	PACKET_NAMES[11] = "PING_ACK";
	PACKET_NAMES[12] = "TOTAL_ACK";
	PACKET_NAMES[13] = "FORWARD";
	PACKET_NAMES[14] = "DELIVER";
	PACKET_NAMES[15] = "FLUSH";
	PACKET_NAMES[16] = "FLUSHOVER";
	PACKET_NAMES[17] = "USER_MSG";
	PACKET_NAMES[18] = "ELECT_COORDINATOR";
        PACKET_NAMES[19] = "UNKNOWN";
	PACKET_NAMES[20] = "TERM";
	PACKET_NAMES[21] = "ACK";
	PACKET_NAMES[22] = "KILL";
        PACKET_NAMES[23] = "STOP_NODELISTENER";
    }

    // ----------------------------------------------
    // Atributes
    // ----------------------------------------------
    public static final int NORMAL  = 0;
    /**
     * Attributes are bit flags, ATOMIC bit 0 and TOTAL bit 1, tested with & in isAtomic and
     * isTotal, so NORMAL (0) sets neither.
     */
    public static final int ATOMIC  = 1;
    public static final int TOTAL   = 2;

    // ----------------------------------------------
    // Atributes of the packet itself.
    // ----------------------------------------------
    int type; // REQ_COORD, COORD, etc. types
    int attribute; // NORMAL, ATOMIC, TOTAL
    int vid; // current view-id
    int receiverIndex; // sender position index in receiver's context
    int receiverPosition; // receiver's position in sender's context
    int senderIndex; // sender position index in sender's context
    /**
     * Zero for normal packets, positive for atomic and negative for total ones; see the
     * constructor.
     */
    long serialNumber;
    boolean fromMyself;

    // ----------------------------------------------
    // Atributes of total attributed Packets.
    // ----------------------------------------------
    long gSequenceNumber;
    Vector receiveVector;
    Vector unDeliverableMsgList;
    long receivedTONumber;

    //----------------------------------------------
    //Attributes set by the sender's group communication system
    //No application message can change these fields
    // ---------------------------------------------
    Address source;

    //
    // Here destination can be:
    // 1) An Address
    // 2) A String instance e.g., group name 
    //
    // Here source should be:
    // 1) An Address
    //
    Serializable destination;
    
    // --------------------------------------
    // Attributes of my/others's group packet
    Serializable message;

    // --------------------------------------
    // Is real destination a neighbor node?
    // --------------------------------------
    boolean nodecast;

    // --------------------------------------
    // Size of the packet 
    // --------------------------------------
    long size;

    /**
     * Transient, so after a packet is deserialized on another node these come back as null and 0;
     * a file or stream is only carried by the local object.
     */
    transient String attached_file_name = null;
    transient InputStream m_input_stream = null;
    transient long m_stream_size = 0;
    
    // size reserved for the packet header
    public static final long HEADER_SIZE = 128;

    // constuctors for USER_MSG types
    public Packet(Object destination, Serializable message) 
        throws GroupException
    {
        // A plain USER_MSG: attribute 0 means NORMAL, so the packet gets serial number 0.
        this(0, destination, message);
    }
    
    public Packet(int attribute, Object destination, Serializable message) 
        throws GroupException
    {
        // Source is the address held by Transport.ssep; the destination must also pass the
        // USER_MSG check in the next constructor.
        this(USER_MSG, attribute, Transport.ssep.addr, 
             (Serializable)destination, message);
    }
    
    // ----------------------------------------------------
    // Package-private; not for use by applications.
    // ----------------------------------------------------
    Packet(int type, int attribute, Address source, Serializable destination, 
	   Serializable message) throws GroupException
    {
        // ----------------------------------------------------
        // Sanity checks 
        // ----------------------------------------------------
        if (type == USER_MSG && !(destination instanceof Address) && 
            !(destination instanceof String))
            throw new GroupException(GroupCommunication.EXP_GRP_INVALIDADDR);
			    
	    // Only USER_MSG packets are checked: their destination must be an Address or a String
	    // group name, otherwise a GroupException with EXP_GRP_INVALIDADDR is thrown before any
	    // counter is touched.
	    this.destination = destination;
	    
	    this.type = type;
	    this.attribute = attribute;

        // Serial numbers come from two static counters under separate locks: atomic packets count
        // up from 1 (the first gets 1, the next 2) and total packets count down from -1, so the
        // two ranges stay apart and neither uses 0, which is kept for normal packets. An attribute
        // with both bits set (3) takes the atomic branch.
        if ((this.attribute & ATOMIC) != 0)
            synchronized(c_lock) {counter++; serialNumber = counter;}
        else if ((this.attribute & TOTAL) != 0)
            synchronized(to_lock) {to_counter--; serialNumber = to_counter;}
        else serialNumber = 0;

	this.source = source;		    
	this.message = message;
	    
	//---------------------------------------
	// Now setting vid, gsp, etc 
	//---------------------------------------
	vid              = -1;
	senderIndex      = -1;
	receiverIndex    = -1;
	fromMyself       = false;
        gSequenceNumber  = -1; 
        receiveVector    = null;
        unDeliverableMsgList = null;
        receivedTONumber = -1;
        nodecast = false;
        // Every packet starts at the bare header size; setSize adds payload bytes on top of it.
        size = HEADER_SIZE;
    }

    // ----------------------------------------------
    // PUBLIC Access Methods
    // ----------------------------------------------
    public int getAttributes() {return attribute;}
    public Object getSourceAddress() {return source;}
    public Object getDestinationAddress() {return destination;}
    public Serializable getMessage() 
    {
        return message;
    }
    public boolean isFromMyself() {return fromMyself;}
    public int getVid() {return vid;}
    public int getReceiverIndex() {return receiverIndex;}
    public void setSenderIndex(int si) {senderIndex = si;}
    public int getSenderIndex() {return senderIndex;}
    /**
     * Read from the source address rather than stored, so source must be set; clear() nulls it.
     */
    public int getSenderPosition() {return source.getPosition();}
    public int getReceiverPosition() {return receiverPosition;}

    // ----------------------------------------------
    // Attribute and serial number access
    // ----------------------------------------------
    public boolean isAtomic()
    {
        return ((attribute & ATOMIC) != 0);
    }

    public boolean isTotal()
    {
	return ((attribute & TOTAL) != 0);
    }

    long getSerialNumber() {return serialNumber;}

    // ----------------------------------------------
    // Total messaging data
    // ----------------------------------------------
    static byte[] seq_lock = new byte[0];
    /**
     * Shared by all packets under seq_lock; it starts at -1 so the first incSequencer call returns
     * 0.
     */
    static long sequencer = -1;

    static long getSequencer() 
    {
        synchronized(seq_lock) 
        {
            return sequencer;
        }
    }
    
    static void setSequencer(long seq) 
    {
        synchronized(seq_lock) 
        {
            sequencer = seq;
        }
    }
    
    /**
     * Increment and read happen under one lock, so two threads never receive the same number.
     */
    static long incSequencer() 
    {
        synchronized(seq_lock) 
        {
            sequencer++; 
            return sequencer;
        }
    }

    void setSequenceNumber(long gSequenceNumber) 
    {
	this.gSequenceNumber = gSequenceNumber;
    }

    long getSequenceNumber()
    {
	return gSequenceNumber;
    }

    void setUnDeliverableMsgList(Vector udm)
    {
	// A null argument is ignored and keeps any existing list; clear() is the way to drop it.
	if (udm != null) unDeliverableMsgList = udm;
    }

    Vector getUnDeliverableMsgList()
    {
	return unDeliverableMsgList;
    }
    
    synchronized void setReceiveVector(Vector receiveV)
    {
	receiveVector = receiveV;
    }

    // ----------------------------------------------
    // Convert array gsnlist to vector
    // ----------------------------------------------
    synchronized void setReceiveArray(long[] gsnlist)
    {
	// A null array clears the vector; otherwise each long is boxed into a Long in order, e.g. {4,
	// 7} becomes [4, 7], the form getReceiveArray unpacks.
	if (gsnlist == null)
	{
	    receiveVector = null;
	    return;
	}
	
	receiveVector = new Vector();
	if (gsnlist != null)
            for (int i = 0; i < gsnlist.length; i++)
                receiveVector.add(new Long(gsnlist[i]));
    }
    
    synchronized Vector getReceiveVector() 
    { 
	return receiveVector; 
    } 

    // ----------------------------------------------
    // Convert vector gsnlist to array
    // ----------------------------------------------
    public synchronized long[] getReceiveArray()
    {
	// Inverse of setReceiveArray: null stays null, and each element must be a Long for the cast to
	// succeed. Synchronizing on the packet keeps the size read and the copy consistent with the
	// synchronized setters.
	if (receiveVector == null) return null;
	long[] gsnlist = new long[receiveVector.size()];
	
	for (int i = 0; i <receiveVector.size(); i++)
	    gsnlist[i] = ((Long)receiveVector.elementAt(i)).longValue();

	return gsnlist;
    }
        
    long getReceivedTONumber()
    {
	return receivedTONumber;
    }

    void setReceivedTONumber(long receivedTONumber)
    {
	this.receivedTONumber = receivedTONumber;
    }

    // ----------------------------------------------
    // packet naming methods
    // ----------------------------------------------
    String getType()
    {
        // Codes 0 to 23 map to their name; anything else, e.g. -1 or 30, is returned as its
        // number.
        if (type >= 0 && type < PACKET_TOTAL)
            return PACKET_NAMES[type];
        else
            return Integer.toString(type);
    }
    
    // This is very costly, use with caution
    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("type=");
        // Same bounds check as getType, so an out-of-range type prints as a number instead of
        // throwing.
        if (type >= 0 && type < PACKET_TOTAL)
            sb.append(PACKET_NAMES[type]);
        else
            sb.append(type);
        sb.append(" attr=");
        sb.append(attribute);
	sb.append(", source=");
        sb.append(source);
	sb.append(", destination=");
        sb.append(destination);
	sb.append(", message=");
        sb.append(message);
	sb.append(", vid=");
        sb.append(vid);
	sb.append(", receiver-index=");
        sb.append(receiverIndex);
	sb.append(", sender-index=");
        sb.append(senderIndex);
	sb.append(", fromMyself=");
        sb.append(fromMyself);
        sb.append(", serialNumber=");
        sb.append(serialNumber);
	sb.append(", gSequenceNumber=");
        sb.append(gSequenceNumber);
	sb.append(", receiveVector=");
        sb.append(receiveVector);
	sb.append(", unDeliverableMsgList=");
        sb.append(unDeliverableMsgList);
	sb.append(", receivedTONumber=");
        sb.append(receivedTONumber);

	return sb.toString();

    }

    public synchronized void dump()
    {
	// Any exception from logging is swallowed, so dump never passes an error to its caller.
	try {
	    GroupCommunication.log("\nPacket=" + toString());
	    if (receiveVector != null)
		GroupCommunication.log("ReceiveVector=" + receiveVector);
	    else 
		GroupCommunication.log("Packet.ReceiveVector is null.");
	    
            if (unDeliverableMsgList != null)
                GroupCommunication.log("unDeliverableMsgList=" +
                                       unDeliverableMsgList);
            else 
		GroupCommunication.log(
                    "Packet.unDeliverableMsgList is null.");
	    
            GroupCommunication.log("receivedTONumber=" 
                                   + receivedTONumber);
            GroupCommunication.log("\n");
    	} catch (Exception e){}
    }

     //---------------------------------------
     // method for node cast flag 
     //---------------------------------------
     void setNodeCast(boolean nodecast)
     {
	 this.nodecast = nodecast;
     }

     boolean getNodeCast()
     {
         return nodecast;
     }

    void setSize(long size) 
    {
        // The header is added on every call, so setSize(100) stores 228; pass only the payload
        // size.
        this.size = size + HEADER_SIZE; 
    }
    
    long getSize() 
    {
        // A size not above the header is raised to 256 and stored: a fresh packet (128) or
        // setSize(0) reports 256, while setSize(100) reports 228.
        if (size <= HEADER_SIZE)
            size = HEADER_SIZE+128;
            
        return size;
    }

    // ------------------------------------------------------------
    // To support uniquiely equals check of Packets
    // serialNumber should be long enough to avoid collisions
    // ------------------------------------------------------------
    static byte[] c_lock = new byte[0];
    /**
     * Counters for atomic and total serial numbers; each is changed only under its own lock in the
     * constructor.
     */
    static long counter = 0;

    static byte[] to_lock = new byte[0];
    static long to_counter = 0;
    
    public boolean equals(Object o)
    {
        // Two packets are equal when serial number, global sequence number and source all match;
        // normal packets share serial number 0, so they are told apart only by sequence number and
        // source.
        if (o == null) return false;
        
        Packet p = (Packet)o;
        
        if(this.serialNumber != p.serialNumber || 
           this.gSequenceNumber != p.gSequenceNumber ||
           !(this.source.equals(p.source)))
            return false;
        else
            return true;
    }
    
    public int compareTo(Object obj)
    {
        Packet p = (Packet)obj;
        int result = 0;

        // Orders by global sequence number, then serial number, then source, and returns 0 only
        // when all three match, the same test equals uses. Example: sequence numbers 5 and 7 give
        // -1 whatever the serials, and equal sequence numbers with serials 3 and -2 give 1.
        if(this.serialNumber != p.serialNumber || 
           (this.gSequenceNumber != p.gSequenceNumber) ||
           (!this.source.equals(p.source)))  
        {
            if(this.gSequenceNumber != p.gSequenceNumber)
                result = this.gSequenceNumber > p.gSequenceNumber ? 1 : -1;
            else if(this.serialNumber != p.serialNumber)
                result = this.serialNumber > p.serialNumber ? 1 : -1;
            else
                result = this.source.compareTo(p.source);
        }
        
        return result;
    }
    
    public void setAttachedFileName(String name)
    {
        attached_file_name = name;
    }

    public String getAttachedFileName()
    {
        return attached_file_name;
    }
    
    public void setInputStream(InputStream strm)
    {
        m_input_stream = strm;
    }
    
    public void setStreamSize(long size)
    {
        m_stream_size = size;
    }
    
    public InputStream getInputStream()
    {
        return m_input_stream;
    }

    public long getStreamSize()
    {
        return m_stream_size;
    }

    public void clear()
    {
        // Drops references to payload, addresses and ordering lists while leaving type and numbers
        // intact; equals, compareTo and getSenderPosition read source, so they need it set again
        // afterwards.
        receiveVector = null;
        unDeliverableMsgList = null;
        source = null;
        destination = null;
        message = null;
    }
    
}
