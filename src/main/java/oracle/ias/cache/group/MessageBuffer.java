/*
 * Keeps the per-view buffers for two multicast modes. Atomic messages are saved in one row per
 * sender and dropped once every member has acknowledged their serial number. Total-order messages
 * are kept in one list and trimmed once the lowest total-order number reported by the members
 * reaches them. save feeds both paths and then calls an update overload with what the received
 * packet carries; cleanup(long[]) also trims from an outside minimum vector. delivered and
 * hasDelivered keep per-sender delivered serials so repeats can be recognised, and the updated
 * flag marks changes since it was last cleared.
 */
package oracle.ias.cache.group;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

class MessageBuffer {

	View curView;
	int size;
	/**
	 * Set from List.indexOf, so it is -1 when the local address is not among the view's members.
	 */
	int index; // my index in the view

	/**
	 * atomic multicasting info
	 */

	byte[] und_lock = new byte[0];

	/**
	 * unDeliverableMsgList is for all atomic multicast messages
	 */
	Vector unDeliverableMsgList;

	/**
	 * Used to guard the atomic-mode state: unStableMsgMatrix, stableMatrix, stableVector,
	 * receiveVector and deliveredVector.
	 */
	byte[] atomic_lock = new byte[0];

	/**
	 * saved msg matrix for all atomic multicast messages
	 */
	List[] unStableMsgMatrix;

	/**
	 * stableMatrix is based on the stable messages in the
	 * unStableMsgMatrix, it does not need to save the
	 * actual messages, only their sequence numbers.
	 */
	long[][] stableMatrix;

	/**
	 * stableVector is based on the stableMatrix, it uses an
	 * array to represent the min serial number of each row
	 * in the matrix
	 */
	long[] stableVector;

	/**
	 * receiveVector represents the max received serial
	 * number from each member in the group (its index)
	 */
	long[] receiveVector;

	/**
	 * this vector is used to store the delivered serial
	 * number.  This is not the same as the receiveVector.
	 * This value is used in atomic multicasting to decide
	 * if a received message has already been delivered
	 */
	Hashtable deliveredVector;

	/**
	 * Total Order multicasting info
	 */
	static byte[] ton_lock = new byte[0];

	/**
	 * Static, so it is shared by every MessageBuffer in the JVM; -1 means no total-order message
	 * has been recorded yet.
	 */
	static long receivedTONumber = -1;

	/**
	 * Used to guard the total-order state: totalOrderedMsgList, head and stableTOVector.
	 */
	byte[] total_lock = new byte[0];

	/**
	 * Saved total-order packets in the order they were added; replace also appends at the end.
	 */
	Vector totalOrderedMsgList;

	/**
	 * -1 until the first total-order packet is saved; later it holds a sequence number set by
	 * save, replace or cleanup(long).
	 */
	long head;

	/**
	 * the received total order number reported by each member
	 */
	long[] stableTOVector;

	/**
	 * this vector is used to store the delivered serial
	 * number for total order messages from different senders.
	 */
	Hashtable to_deliveredVector;

	/**
	 * Set to true by save, both update overloads and cleanup(long[]); Monitor clears it just
	 * before multicasting a PING built from this buffer.
	 */
	boolean updated ;

	/**
	 * The collections are created before init because init writes into deliveredVector and
	 * to_deliveredVector.
	 */
	MessageBuffer(View view) {

		curView = view;
		size = view.size();
		index = view.getMembers().indexOf(Transport.getLocalAddress());

		updated = false ;
		unDeliverableMsgList = new Vector() ;
		deliveredVector = new Hashtable() ;
		totalOrderedMsgList = new Vector();
		to_deliveredVector = new Hashtable() ;
		head = -1 ;

		init(view);
	}

	/**
	 * Builds an empty buffer with no view: the arrays stay null until setView calls init, and size
	 * 0 makes save return at once. It also resets the static receivedTONumber, which every buffer
	 * shares.
	 */
	MessageBuffer() {
		curView = null ;
		size = 0;
		index = -1;

		updated = false ;
		unDeliverableMsgList = new Vector() ;
		deliveredVector = new Hashtable() ;
		totalOrderedMsgList = new Vector();
		to_deliveredVector = new Hashtable() ;
		head = -1 ;

		receivedTONumber = -1 ;
	}

	/**
	 * Reallocates every matrix and vector for the new membership, so saved unstable messages and
	 * counters from the old view are dropped. Delivered entries are only added or overwritten,
	 * never removed.
	 */
	void init(View view) {
		curView = view;
		size = view.size();
		index = view.getMembers().indexOf(Transport.getLocalAddress());

		unStableMsgMatrix = new List[size];
		stableMatrix = new long[size][size];
		stableVector = new long[size];
		receiveVector = new long[size];
		stableTOVector = new long[size] ;

		for (int ii = 0; ii < size; ii++) {
			// Each row is a synchronized list, so single add or addAll calls on it are serialized
			// even when atomic_lock is not held.
			unStableMsgMatrix[ii] = Collections.
				synchronizedList(new LinkedList());

			for (int jj = 0; jj < size; jj++){
				if(ii != jj){
					stableMatrix[ii][jj] = 0;
				} else {
					// The diagonal is Long.MAX_VALUE so a member's own cell never lowers its row
					// minimum; for size 3, row 0 starts as [MAX, 0, 0].
					stableMatrix[ii][jj] = Long.MAX_VALUE;
				}
			}

			stableVector[0] = 0;
			receiveVector[ii] = 0;
			stableTOVector[ii] = 0 ;
		}

		// Each member starts at -1, which hasDelivered reads as nothing delivered yet.
		Enumeration e = (view.getMembers()).elements();
		while(e.hasMoreElements()) {
                   Address address = (Address)e.nextElement();
                   deliveredVector.put(address, new Long(-1)) ;
                   to_deliveredVector.put(address, new Long(-1)) ;
                }
	}

	void setView(View view) {
		init(view);
	}

	/**
	 * Copies delivered serials from request only for current members that appear as keys; all
	 * other entries keep their values. Does nothing before a view is set.
	 */
	void initDeliveredVector(Hashtable request) {
		if(curView == null) {
			return ;
		}

		Enumeration e = (curView.getMembers()).elements();
		while(e.hasMoreElements()) {
                   Address address = (Address)e.nextElement();
		   if(request.containsKey(address))
                         deliveredVector.put(address, request.get(address)) ;
                }
	}

	long getReceivedTONumber() {
		// A static lock, because the field it guards is static.
		synchronized(ton_lock) {
			return receivedTONumber ;
		}
	}

	void setReceivedTONumber(long num) {
		synchronized(ton_lock) {
			receivedTONumber = num ;
		}
	}

	/**
	 * A total-order packet moves receivedTONumber only forward: with 7 recorded, a packet with
	 * sequence 5 changes nothing. On a forward move the local slot of stableTOVector is also set,
	 * and update(Packet) includes that slot in its minimum.
	 */
	void delivered(Packet packet) {
		if(packet.isTotal()) {
			if(packet.getSequenceNumber() > getReceivedTONumber()) {
				setReceivedTONumber(packet.getSequenceNumber()) ;
				synchronized(total_lock) {
					stableTOVector[index] = getReceivedTONumber();
				}
				to_deliveredVector.put(packet.getSourceAddress(), new Long(packet.getSerialNumber()));
			}
		} else if (packet.isAtomic()) {
			synchronized(atomic_lock) {
				deliveredVector.put(packet.getSourceAddress(), new Long(packet.getSerialNumber()));
			}
		}
	}

	boolean hasDelivered(Packet packet) {
		boolean value = false;

		// The local member's own non-total messages always count as delivered.
		if(Transport.isMyself((Address)packet.getSourceAddress()) && !packet.isTotal()) {
			// my own message
			value = true;

		} else if(packet.isTotal()){
			// A -1 on either side means the total-order position is unknown, so the packet counts
			// as not delivered.
			if(getReceivedTONumber() == -1
				|| packet.getSequenceNumber() == -1) {
				value = false;
			} else if(packet.getSequenceNumber() <= getReceivedTONumber()) {
				value = true;
			} else {
				Long num;
				synchronized(total_lock) {
					num = (Long)to_deliveredVector.get(packet.getSourceAddress());
				}
				// Otherwise the packet counts as delivered only when a serial is recorded for its
				// sender and the packet's serial is greater than it.
				if(num != null && packet.getSerialNumber() > num) {
					value = true;
				} else {
					value = false;
				}
			}
		} else if(packet.isAtomic()) {
			Long num;
			synchronized (atomic_lock) {
				num = (Long)deliveredVector.get(packet.getSourceAddress());
				// With 4 recorded for the sender, serial 3 counts as delivered; with -1 recorded,
				// nothing does.
				if(num.longValue() != -1 && packet.getSerialNumber() <= num){
					value = true;
				} else {
					value = false;
				}
			}
		}

		return value ;
	}

	/**
	 * Returns the live Hashtable, so the lock only covers reading the reference.
	 */
	Hashtable getDeliveredVector() {
		synchronized (atomic_lock) {
			return deliveredVector ;
		}
	}

	/**
	 * Replaces the total ordered packet with the same sender and serial
	 * number by the given packet, then adjusts the head.
	 * @param packet Packet
	 */
	void replace(Packet packet) {
		ListIterator iter = null;

		synchronized(total_lock) {
			// remove the duplicated
			for(iter = totalOrderedMsgList.listIterator(); iter.hasNext();) {
				Packet msg = (Packet)iter.next() ;

				if(msg.getSerialNumber() == packet.getSerialNumber()
					&& msg.source.equals(packet.source)) {
					// Only the first match is removed.
					iter.remove() ;
					break ;
				}
			}

			// add new packet to the list
			totalOrderedMsgList.add(packet) ;

			// adjust the head
			head = ((Packet)totalOrderedMsgList.firstElement()).getSequenceNumber() ;
		}
	}

	/**
	 * We save the packet to some buffers
	 *
	 * @param packet Packet
	 * @throws InterruptedException
	 */

	void save(Packet packet) throws InterruptedException {
		// Groups of fewer than three members keep no buffers: nothing is saved and updated stays
		// as it was.
		if(size < 3) {
			return ;
		}

		if(packet.isTotal()){
			synchronized(total_lock) {
				totalOrderedMsgList.add(packet) ;
			}

			// head is read and written here without total_lock.
			if(head == -1) {
				head = packet.getSequenceNumber() ;
			}

			// Passes the total-order number carried by the packet on to trimming the list.
			update(packet) ;

		} else {
			synchronized(atomic_lock) {
				unStableMsgMatrix[packet.getSenderIndex()].add(packet) ;
			}

			if(!packet.isTotal() || !Transport.isMyself((Address)packet.getSourceAddress())) {
				// The view-info read lock is released before atomic_lock is taken, so this method
				// never holds both at once; the view info is only needed for the local index.
				GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock() ;
				ViewInfo vinfo = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP) ;
				GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock() ;

				synchronized(atomic_lock) {
					// update the corresponding cell
					stableMatrix[packet.getSenderIndex()][vinfo.getMyIndex()] = packet.getSerialNumber();

					// update the ack vector and clean up
					receiveVector[packet.getSenderIndex()] = packet.getSerialNumber() ;
				}

				// For sender 1 and serial 9, the two lines above set stableMatrix[1][myIndex] and
				// receiveVector[1] to 9; here the sender's receive array then fills its own
				// column.
				update(packet.getReceiveArray(), packet.getSenderIndex()) ;
			}
		}

		updated = true ;
	}

	/**
	 * Message hasn't been delivered (could be delivered later), used for atomic ordering
	 * @param packet Packet
	 */
	void hold(Packet packet) {
		synchronized(und_lock) {
			// contains uses Packet.equals, so an equal packet is held only once.
			if(!unDeliverableMsgList.contains(packet)) {
				unDeliverableMsgList.add(packet) ;
			}
		}
	}

	/**
	 * Copies every row into a new list, sender 0 first, so removing through the returned iterator
	 * leaves the buffer unchanged.
	 */
	ListIterator getUnstableMsgs() {
		List list = new LinkedList();

		for (int ii = 0; ii < size; ii++) {
			list.addAll(unStableMsgMatrix[ii]);
		}

		return list.listIterator();
	}

	/**
	 * Returns the live Vector without taking und_lock.
	 */
	Vector getUnDeliverableMsgs() {
		return unDeliverableMsgList;
	}

	/**
	 * Builds a light copy that holds only view id, sender index and serial for each held packet;
	 * it returns null only when the list is null.
	 */
	Vector getUnDeliverableMsgList() {

		Vector list = null ;

		synchronized(und_lock) {
			if(unDeliverableMsgList != null) {
				list = new Vector();
				Enumeration e = unDeliverableMsgList.elements() ;
				while(e.hasMoreElements()) {
					Packet packet = (Packet)e.nextElement() ;
					MsgInfo msg = new MsgInfo(packet.getVid(), packet.getSenderIndex(), packet.getSerialNumber()) ;
					list.add(msg) ;
				}
			}
		}

		return list ;
	}
	/**
	 * clean up the buffer based on the minVector (minimum Vector of the
	 * viewInfo list)
	 *
	 * @param minVector long[]
	 */
	void cleanup(long[] minVector) {
		// A vector of the wrong length, such as one built for a view of another size, is ignored.
		if (minVector == null || minVector.length != size) {
			return;
		}

		synchronized(atomic_lock) {
			for (int ii = 0; ii < size; ii++) {
				// for each sender
				if (stableVector[ii] - minVector[ii] < 0) {
					stableVector[ii] = minVector[ii];

					// making a changes to the row
					// (all cells are getting old)
					for (int jj = 0; jj < size; jj++) {
						if (stableMatrix[ii][jj] < minVector[ii]) {
							stableMatrix[ii][jj] = minVector[ii];
						}
					}

					// remove all below and equal to minVector sequence no.
					ListIterator iterator = unStableMsgMatrix[ii].listIterator();

					while(iterator.hasNext()) {
						Packet p = (Packet)iterator.next() ;

						if(minVector[ii] >= p.getSerialNumber()) {
							iterator.remove() ;
						}
					}

					updated = true ;
				}
			}
		}
	}

	/**
	 * Only acts when the given value is not behind this.head. With saved sequences 3, 4, 6 and an
	 * argument of 4, it removes 3 and 4 and leaves this.head at 4. update(Packet) calls it while
	 * holding total_lock, which is reentrant.
	 */
	void cleanup(long head) {
		synchronized(total_lock) {
			if(head >= this.head) {
				ListIterator iterator = totalOrderedMsgList.listIterator() ;
				while(iterator.hasNext()) {
					Packet p = (Packet)iterator.next() ;
					if(p.getSequenceNumber() <= head) {
						iterator.remove() ;
						this.head = p.getSequenceNumber() ;
					}
				}
			}
		}
	}

	/**
	 * update the matrix column of the given member from its receive
	 * array and drop the messages that became stable
	 */
	void update(long[] by, int index) {
		synchronized(atomic_lock) {
			// A receive array of the wrong length is ignored.
			if (by == null || by.length != size){
				return;
			}

			// An out-of-range index is only logged at WARNING level.
			if (index < 0 || index >= size) {
				if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
					GroupCommunication.log("Internal: receiverIndex out of bound, receiverIndex="+index);
				}
			}

			// Column index takes the member's receive array, and the diagonal stays MAX.
			for (int ii = 0; ii < size; ii++) {
				if (ii != index){
					stableMatrix[ii][index] = by[ii];
				} else {
					stableMatrix[ii][ii] = Long.MAX_VALUE;
				}

				// update my stable vector
				long min = Long.MAX_VALUE;

				// The row minimum is the highest serial from sender ii that every member has
				// acknowledged. For row 0 = [MAX, 5, 3] it is 3, so packets up to 3 are dropped
				// and stableVector[0] becomes 3.
				for (int jj = 0; jj < size; jj++) {
					if (stableMatrix[ii][jj] < min) {
						min = stableMatrix[ii][jj];
					}
				}

				if (min > stableVector[ii]) {
					ListIterator iterator = unStableMsgMatrix[ii].listIterator();

					while (iterator.hasNext()) {
						Packet p = (Packet)iterator.next();

						if (min >= p.getSerialNumber()) {
							iterator.remove();
						}
					}

					stableVector[ii] = min;
				}
			}
		}

		updated = true ;
	}

	void update(Packet packet) {
		// Ignored with no view, or for a packet from another view id.
		if(curView == null) {
			return ;
		}

		synchronized(total_lock) {
			if(packet.getVid() != curView.getVid()) {
				return ;
			}

			if(packet.getReceivedTONumber() != -1) {
				stableTOVector[packet.getSenderIndex()] = packet.getReceivedTONumber() ;
				long minTO = Long.MAX_VALUE ;
				// Members that have not reported yet stay at 0 and hold the minimum down. With [8,
				// 5, 6] and head 4, this calls cleanup(5).
				for(int ii = 0; ii < size; ii++) {
					if(minTO > stableTOVector[ii]) {
						minTO = stableTOVector[ii] ;
					}
				}

				if(minTO  >= head) {
					cleanup(minTO) ;
				}
			}
		}
		updated = true ;
	}

        /**
         * Returns the live array, as do the next two getters; the lock only covers reading the
         * reference.
         */
        List[] getUnStableMsgMatrix() {
		synchronized(atomic_lock) {
			return unStableMsgMatrix ;
		}
	}

	long[] getStableVector() {
		synchronized(atomic_lock) {
			return stableVector ;
		}
	}

	long[] getReceiveVector() {
		synchronized(atomic_lock) {
                	return receiveVector ;
		}
        }

	Vector getTotalOrderedMsgList() {
		return totalOrderedMsgList;
	}

	/**
	 * Logs each structure; any exception cuts the dump short but is swallowed, and the finally
	 * block still logs the end marker. It synchronizes on this, not on the data locks.
	 */
	public synchronized void dump() {
        	try {
 			StringBuffer sb = new StringBuffer() ;
                        sb.append("\n") ;
                        sb.append("=== Message Buffer Dump: ") ;
                        sb.append(this) ;
                        sb.append(" ===") ;
                        sb.append("\n") ;
                        sb.append("Dump Stable Matrix:");
                        sb.append("\n");
                        for(int ii = 0; ii < size; ii++) {
	                	for(int jj = 0; jj < size; jj++) {
                        		sb.append(" ") ;
                        		sb.append(String.valueOf(stableMatrix[ii][jj])) ;
                   		}
                   		sb.append("\n") ;
                	}
			sb.append("\n");
                	GroupCommunication.log(sb.toString()) ;

                	sb = new StringBuffer() ;
                	for(int ii = 0; ii < size; ii++) {
                        	sb.append(" ") ;
                        	sb.append(String.valueOf(stableVector[ii])) ;
                	}
			GroupCommunication.log("\n") ;
                	GroupCommunication.log("stableVector:\n" + sb.toString()) ;

                	sb = new StringBuffer() ;
                	for(int ii = 0; ii < size; ii++) {
                        	sb.append(" ") ;
                        	sb.append(String.valueOf(receiveVector[ii])) ;
                	}
			GroupCommunication.log("\n") ;
                	GroupCommunication.log("receiveVector:\n" + sb.toString()) ;
			sb = new StringBuffer() ;
		        Enumeration e = unDeliverableMsgList.elements();
        		while(e.hasMoreElements()) {
		                Packet packet = (Packet)e.nextElement();
                		sb.append(" ") ;
                		sb.append(String.valueOf(packet.getSerialNumber())) ;
        		}
			GroupCommunication.log("\n") ;
                	GroupCommunication.log("unDeliverableMsgList:" + sb.toString()) ;

                	GroupCommunication.log("\n") ;
                	GroupCommunication.log("unStableMsgMatrix:") ;
                	for(int ii = 0; ii < size; ii++) {
                        	ListIterator iterator = unStableMsgMatrix[ii].listIterator();
                        	GroupCommunication.log("       Sender=" + ii) ;
				StringBuffer messages = new StringBuffer() ;
                        	while(iterator.hasNext()) {
					Packet packet = (Packet)iterator.next();
                                	messages.append(" ") ;
                                	messages.append(String.valueOf(packet.getSerialNumber())) ;
                        	}
                        	GroupCommunication.log(messages.toString() + "\n") ;
                	}

			GroupCommunication.log(" receivedTONumber=" + getReceivedTONumber()) ;
			GroupCommunication.log("\n") ;
                	GroupCommunication.log("totalOrderedMsgList:");
			sb = new StringBuffer();
			for(int ii = 0; ii < totalOrderedMsgList.size(); ii++) {
                        	sb.append(" ") ;
                                sb.append(String.valueOf(((Packet)totalOrderedMsgList.elementAt(ii)).getSequenceNumber())) ;
                        }
			GroupCommunication.log(sb.toString()) ;
                	GroupCommunication.log("head=" + head) ;

			sb = new StringBuffer() ;
         		for(int ii = 0; ii < size; ii++) {
	                	sb.append(" ") ;
                		sb.append(String.valueOf(stableTOVector[ii])) ;
         		}
                	GroupCommunication.log("stableTOVector:" + sb.toString()) ;

        	} catch(Exception e) {
		} finally {
			GroupCommunication.log("\n") ;
                	GroupCommunication.log("=== End Message Buffer Dump: " + this + " ===") ;
		}
	}

	public boolean updated() {
		return updated ;
	}

	public void setUpdated(boolean tf) {
		updated = tf ;
	}

	/**
	 * Returns true for a null or wrong-length vector. Otherwise it returns false if any other
	 * member's entry is above what was received from that member. With receiveVector [4, 2, 7], an
	 * argument [4, 3, 7] and index 0, it fails at index 1.
	 */
	public boolean hasReceivedAll(long[] receivedvector) {
		if(receivedvector == null) {
			return true ;
		}

		synchronized(atomic_lock) {
			if(receivedvector.length != receiveVector.length) {
				return true ;
			}

			for(int ii = 0; ii < receivedvector.length; ii++) {
				if(receivedvector[ii] > receiveVector[ii] && ii != index) {
					return false ;
				}
			}

			return true ;
		}
	}
}
