package oracle.ias.cache.group;

import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Keeps track of the current and latest views of the SYSTEM_GROUP and drives
 * the flush protocol used for view changes.
 */
public class GroupManager {
	/**
	 * Built with new String so the constant is a distinct object; comparisons against it should
	 * use equals rather than identity.
	 */
	public static final String SYSTEM_GROUP = new String("SYSTEM_GROUP");
	static byte[] flush_lock = new byte[0]; // lock for endFlush operations on
											// GroupManager.
	static RWLock curview_lock = null;
	static RWLock latestview_lock = null;
	static RWLock deliver_lock = null;
	static boolean flushing = false;
	/**
	 * Bit i is set once member i of the latest view has sent its flush reply; endFlush proceeds
	 * only when every index below the member count is set.
	 */
	static BitSet flushedFlags = null; // a BitSet that is used in the endFlush
										// phase. A new BitSet is created in
										// newView and discarded in updateView()
										// when the endFlush phase is finished.
	static Vector flushInfoVector = null; // used in endFlush. Temporarily save
											// the FlushInfo that were sent by
											// other members.
	static int flushcounter = 0;
	static int viewCounter = 0;
	/**
	 * Both infos start with vid -1 so that the first real view, whose vid is at least 1, is always
	 * newer than them.
	 */
	static ViewInfo latestViewInfo = new ViewInfo(-1);
	static ViewInfo curViewInfo = new ViewInfo(-1);
	/**
	 * Keyed by Integer vid; holds views that have been announced but not yet installed, plus
	 * placeholders for future vids seen in incoming messages.
	 */
	static Hashtable unDeliverableViewInfo = new Hashtable();
	static final int RETRY = 3;
	static boolean initializing = true;

	static {
		curview_lock = new RWLock();
		latestview_lock = new RWLock();
		deliver_lock = new RWLock();
	}

	/**
	 * Resets the counters and view infos, but leaves the pending table, flushedFlags and
	 * flushInfoVector as they are.
	 */
	static void term() {
		// The next view built from here will get vid 1, since viewCounter is incremented before
		// use.
		viewCounter = 0; // start counting from 1;
		latestViewInfo = new ViewInfo(-1);
		curViewInfo = new ViewInfo(-1);
		initializing = true;
		flushcounter = 0;
		flushing = false;
	}

	static void dump() {
		GroupCommunication.log("------Begin Dumping GroupManager ------");

		GroupCommunication.log("Current View Info:");
		curViewInfo.dump();
		GroupCommunication.log("Latest View Info:");
		latestViewInfo.dump();
		GroupCommunication.log("current view lock: " + curview_lock);
		GroupCommunication.log("latest view lock: " + latestview_lock);
		GroupCommunication.log("deliver lock: " + deliver_lock);
		GroupCommunication.log("viewCounter=" + viewCounter);
		GroupCommunication.log("flushing=" + flushing);

		GroupCommunication.log("------End Dumping GroupManager ------");
	}

	static void createGroup(String groupName)
	{

	}

	/**
	 * The coordinator uses this call to respond to a join request with a join
	 * acknowledgement that carries the new view.
	 */
	static void joinGroup(String groupName, Packet packet) throws GroupException,
			IOException, InterruptedException {
		Address source;

		// The joining member is the sender of the join request; it is appended to the end of the
		// latest member list.
		source = (Address) packet.getSourceAddress(); 
		View newView = newView(SYSTEM_GROUP, source, true);

		Packet joinAckPacket = new Packet(Packet.NEW_VIEW, 0,
				Transport.getLocalAddress(), SYSTEM_GROUP, newView);
		// Only the reference is read under the lock; the buffer itself is read afterwards without
		// holding curview_lock.
		curview_lock.acquireReadLock();
		MessageBuffer curMsgBuff = curViewInfo.getMessageBuffer();
		curview_lock.releaseReadLock();
		joinAckPacket.setReceiveArray(curMsgBuff.getReceiveVector());
		joinAckPacket.setUnDeliverableMsgList(getUnDeliverableMsgInfo());
		joinAckPacket.setReceivedTONumber(curMsgBuff.getReceivedTONumber());
		// mark a flag to indicate that the updated info in the curMsgBuff has
		// been used by sendPacket.
		curMsgBuff.setUpdated(false);
		Transport.multicast(joinAckPacket);
	}

	static synchronized void leaveGroup(String groupName, Address address) throws GroupException,
			IOException, InterruptedException {
		Packet pkt = null;
		View latestView = null;

		latestview_lock.acquireReadLock();
		latestView = latestViewInfo.getView();
		latestview_lock.releaseReadLock();
		// Makes a repeated leave for the same address a no-op, so a second request does not build
		// another view.
		if (!latestView.getMembers().contains(address)) { // if already removed, return.
			return;
		}

		// Only the coordinator builds the new view; other members do nothing here and wait for its
		// acknowledgement packet.
		if (Transport.isMyself(FailureDetector.getCoordinator())) {
			// Only process removemember if this process is the current coordinator
			if (GroupCommunication.shouldLog(GroupCommunication.INFO)) {
				GroupCommunication.log("Removing member:" + address + ", from view:" + latestView.getVid());
			}
			Transport.removeAddress(address);
			View removeAckView = newView(SYSTEM_GROUP, address, false); //build new view
			Hashtable endPointList = Transport.getEndPointList();
			// When no other member would receive the acknowledgement (only the coordinator is
			// left, or there are no transport endpoints), there is no flush round to wait for, so
			// the pending view is installed directly.
			if (removeAckView.size() == 1
					|| (endPointList != null && endPointList.size() == 0)) {
				updateView(SYSTEM_GROUP);
			}
			else {
				pkt = new Packet(Packet.NEW_VIEW, 0,
						Transport.getLocalAddress(), SYSTEM_GROUP,
						removeAckView);
				curview_lock.acquireReadLock();
				MessageBuffer curMsgBuff = curViewInfo.getMessageBuffer();
				curview_lock.releaseReadLock();
				pkt.setReceiveArray(curMsgBuff.getReceiveVector());
				pkt.setUnDeliverableMsgList(getUnDeliverableMsgInfo());
				pkt.setReceivedTONumber(curMsgBuff.getReceivedTONumber());
				curMsgBuff.setUpdated(false);
			}
		}
		// The multicast is issued only on the path that built a packet, outside the coordinator
		// branch.
		if (pkt != null) {
			Transport.multicast(pkt);
		}
	}

	static void destroyGroup(String groupName) {
	}

	/**
	 * Returns the lock guarding the current view info.
	 * 
	 * There are three locks maintained in GroupManager: curview_lock,
	 * latestview_lock and deliver_lock.
	 */
	public static RWLock getCurrentViewInfoRWLock(String groupName) {
		return curview_lock;
	}

	/**
	 * @see #getCurrentViewInfoRWLock for details.
	 */
	public static RWLock getLatestViewInfoRWLock(String groupName) {
		return latestview_lock;
	}

	/**
	 * @see #getCurrentViewInfoRWLock for details.
	 */
	public static RWLock getDeliverRWLock(String groupName) {
		return deliver_lock;
	}

	static ViewInfo getCurrentViewInfo(String groupName) {
		return curViewInfo;
	}
	static ViewInfo getLatestViewInfo(String groupName) {
		return latestViewInfo;
	}

	/**
	 * init the very first view if no view is passed in. Otherwise, reset the
	 * view based on the passed view info.
	 * one view info should not be shared by multiple views.
	 */
	static void initView(View view) {
		ViewInfo newViewInfo = null;
		Vector addrList = null;

		// With no view given, this builds vid viewCounter+1 from the transport's address list; for
		// example, right after term() that is vid 1.
		if (view == null) {
			viewCounter++;
			view = new View(viewCounter, 0, Transport.getAddrList());
			newViewInfo = new ViewInfo(view);
			// The current and latest infos share one object until the next view change replaces
			// latestViewInfo.
			curViewInfo = newViewInfo;
			latestViewInfo = curViewInfo;
			addrList = view.getMembers();
		} else {
			newViewInfo = new ViewInfo(view);
			curViewInfo = newViewInfo;
			latestViewInfo = curViewInfo;
			// Aligns the counter with the received view so that the next newView call yields vid +
			// 1.
			viewCounter = view.getVid();
			addrList = view.getMembers();
		}
		if (addrList != null) {
			Transport.resetCleanInterval(addrList.size());
		}
	}

	/**
	 * Set an unDeliverable (partial) view according to the response from the
	 * coordinator of the previous view.
	 * 
	 * If setting the view fails, the failure is logged.
	 * 
	 * @param view
	 * @throws InterruptedException
	 */
	static void setView(View view) throws InterruptedException {
		Vector addrList = null;
		latestview_lock.acquireWriteLock();
		try {
			latestViewInfo = new ViewInfo(view);
			// The view is also queued as pending, so updateView will install it once the flush
			// ends.
			unDeliverableViewInfo.put(new Integer(view.getVid()),
					latestViewInfo);
		} catch (Exception e) {
			if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
				GroupCommunication.log("Unable to set view: ", e);
			}
		} finally {
			latestview_lock.releaseWriteLock();
		}
		// Raising the flag marks a flush as in progress until updateView clears it.
		synchronized (flush_lock) {
			flushing = true;
		}

		viewCounter = view.getVid();
		if (view != null) {
			addrList = view.getMembers();
			if (addrList != null) {
				Transport.resetCleanInterval(addrList.size());
			}
		}
	}

	/**
	 * Installs the pending views from unDeliverableViewInfo, starting from the
	 * smallest vid, and delivers their undelivered messages.
	 * 
	 * View infos whose vid is not newer than the current view are removed
	 * from "unDeliverableViewInfo". Otherwise, we would have memory leaks.
	 */
	static void updateView(String groupName) throws GroupException, InterruptedException {
		MessageBuffer msgBuff;
		Vector viewChange = new Vector();
		ViewInfo oldViewInfo = null, newViewInfo = null;
		boolean atomicBroadcastMsg = false;
		Packet packet = null;
		while (unDeliverableViewInfo.size() > 0) {

			// Re-read on every pass because each installed view becomes the new current view.
			int vid = curViewInfo.getView().getVid();
			oldViewInfo = curViewInfo;
	
			Integer tempVid = getOldestViewIdFrom(unDeliverableViewInfo);
			if (tempVid == null) {
				break;
			}
			// A pending vid at or below the current vid is stale and is discarded. For example,
			// with current vid 5, vid 5 is dropped and vid 6 is installed.
			if ((vid + 1) > tempVid.intValue()) {
				// obsolete view, drop it
				unDeliverableViewInfo.remove(tempVid);
				continue;
			}
		
			newViewInfo = (ViewInfo) unDeliverableViewInfo.remove(tempVid);
			if(newViewInfo == null || newViewInfo.getView() == null)
			{
				if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
						GroupCommunication.log("Got an empty newViewInfo from unDeliverableViewInfo for vid:" + vid);
						GroupCommunication.log("unDeliverableViewInfo size: " + unDeliverableViewInfo.size() + ", keys: " + unDeliverableViewInfo.keys());
				}
				break; // stop processing the remaining views
			}
			// mimic the atomic broadcast being not completed yet in the oldView.
			if (unDeliverableViewInfo.size() == 0) {
				atomicBroadcastMsg = true;
			}

			//update the curViewInfo and messageBuffer to point to the new
			// view.
			curview_lock.acquireWriteLock();
			curViewInfo = newViewInfo;
			// Carries the delivered counts of the old view into the new buffer so that messages
			// are not delivered twice.
			curViewInfo.getMessageBuffer().initDeliveredVector(oldViewInfo.getMessageBuffer().getDeliveredVector());
			curview_lock.releaseWriteLock();

			if (curViewInfo == null) {
				throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL
						+ GroupCommunication.EXP_GRP_VIEWINFOEMPTY);
			}

			// deliver the new viewChange
			try {
				// For each installed view, listeners get the old and new view before any message
				// that was held for it.
				if (oldViewInfo == null) {
					viewChanged(null, curViewInfo.getView());
				} else {
					viewChanged(oldViewInfo.getView(), curViewInfo.getView());
				}
			 } catch (Exception e) {
			 	if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
			 		GroupCommunication.log("viewChanged callback exception: ", e);
			    }
			 } catch (Error e) {
			 	if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
			 		GroupCommunication.log("viewChanged callback error: ", e);
			 	}
			 }
	
			// Taken in write mode so that normal delivery cannot interleave with the draining of
			// held messages.
			deliver_lock.acquireWriteLock();
			try {
			msgBuff = curViewInfo.getMessageBuffer();
			//flush past messages, any atomic message get flushed passes will be saved in 
			// the total order message list
			Vector unDelivArray = msgBuff.getUnDeliverableMsgs();
			if (unDelivArray != null) {
				ListIterator iter = unDelivArray.listIterator();
				while (iter.hasNext()) {
					packet = (Packet)iter.next();
					// Each message is removed before it is delivered, so it is not delivered again
					// by a later drain.
					iter.remove();
					if (atomicBroadcastMsg && packet.isAtomic()) {
						msgBuff.save(packet);
					}
					Receiver.deliver(packet, msgBuff);
				}
			}
			} finally {
			deliver_lock.releaseWriteLock();
			}
		} //while loop
		// Runs even when the loop stopped early on an empty view info, so a flush never stays
		// marked in progress.
		synchronized (flush_lock) {
			flushing = false;
			flushedFlags = null;
			flushInfoVector = null;
		}
	}	

	/**
	 * Returns a view with the next vid and the current address list, without
	 * incrementing viewCounter.
	 */
	static View currentAddrList(String groupName) {
		// Looks one vid ahead without consuming it; a later newView call will return this same
		// vid.
		int vid = viewCounter + 1;
		return new View(vid, 0, Transport.getAddrList());
	}

	static View newView(String groupName, Address address, boolean addFlag) throws InterruptedException, GroupException {

		Vector members = null;

		// figure out the right vid for the (future) view.
		viewCounter++;
		latestview_lock.acquireReadLock();
		View latestView = latestViewInfo.getView();
		latestview_lock.releaseReadLock();
		if (latestView != null) {
			// Copied so that adding or removing the member leaves the latest view's own member
			// list unchanged.
			members = new Vector(latestView.getMembers());
		} else {
			if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
				GroupCommunication.log("Internal Error: view is null in newView.");
			}
			throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL
					+ GroupCommunication.EXP_GRP_VIEWNULL);
		}
		if (addFlag) {
			members.add(address);
		} else {
			members.remove(address);
		}

		View newView = new View(viewCounter, 0, members);
		ViewInfo viewInfo = null;
		viewInfo = (ViewInfo) unDeliverableViewInfo
				.get(new Integer(viewCounter));
		// A placeholder may already exist for this vid, created by getViewInfo when a message from
		// the future view arrived; it is reused so the messages it already holds are kept.
		if (viewInfo != null) {
			viewInfo.init(newView);
		} else {
			viewInfo = new ViewInfo(newView);
			unDeliverableViewInfo.put(new Integer(viewCounter), viewInfo);
		}
		latestview_lock.acquireWriteLock();
		latestViewInfo = viewInfo;
		latestview_lock.releaseWriteLock();
		synchronized (flush_lock) {
			flushing = true;
			flushedFlags = new BitSet(newView.size());
			// Bit 0 is the coordinator itself, which does not send itself a flush reply.
			flushedFlags.set(0);
			flushInfoVector = new Vector(newView.size());
		}
		return viewInfo.getView();
	}

	/**
	 * return the view info that is needed for delivery
	 * 
	 * return null if the view info has not been received yet
	 */
	static ViewInfo getViewInfo(String groupName, int vid) throws GroupException, InterruptedException {
		ViewInfo viewInfo = null;
		int latestVid = 0;

		curview_lock.acquireReadLock();
		// Checked first so that messages for the installed view go straight to the current buffer.
		if (vid == curViewInfo.getView().getVid()) {
			viewInfo = curViewInfo;
		}
		curview_lock.releaseReadLock();

		if (viewInfo == null) {
			viewInfo = (ViewInfo) unDeliverableViewInfo.get(new Integer(vid));
			if (viewInfo != null) {
				return viewInfo; // no need to create a new view info
			}
			latestview_lock.acquireReadLock();
			latestVid = latestViewInfo.getView().getVid();
			latestview_lock.releaseReadLock();
			// A vid at or below the latest known view with no entry here belongs to a view that is
			// gone or was never received, so the message is dropped.
			if (vid <= latestVid) {
				// message from a old view that not exists on this member yet,
				// ignore
				return null;
			}

			// message from a future view. We need to create a new view info so that
			// we might be able to put it in the unDeliverableViewInfo
			viewInfo = new ViewInfo(vid);
			unDeliverableViewInfo.put(new Integer(vid), viewInfo);
		}
		return viewInfo;
	}

	static void viewChanged(View oldView, View newView) {
		if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
			GroupCommunication.log("Deliver view change. oldView:" + oldView + ", newView:" + newView);
		}

		if (GroupCommunication.shouldLog(GroupCommunication.TRACE) 
				&& oldView != null && newView != null) {
			GroupCommunication.log("Deliver view change. old:" + oldView.getVid() + ", new:" + newView.getVid());
		}
		// Every receiving queue gets its own GroupMessage carrying the same ViewChange.
		Enumeration queues = Transport.receivingQList.elements();
		while (queues.hasMoreElements()) {
			((MessageQueue) queues.nextElement()).enqueue(new GroupMessage(
					GroupMessage.VIEWCHANGE, new ViewChange(oldView, newView)));
		}
	}

	/**
	 * return a MsgInfo vector of the atomic messages in the current and all
	 * unDeliverableViewInfo that are not delivered yet. These message
	 * envelopes are used to create JOINACK, REMOVEACK and FLUSH messages.
	 */
	static Vector getUnDeliverableMsgInfo() throws InterruptedException {
		Enumeration messages = null;
		MsgInfo msgInfo = null;
		Packet packet = null;
		Vector unDeliverable = new Vector();

		curview_lock.acquireReadLock();
		MessageBuffer msgBuff = curViewInfo.getMessageBuffer();
		curview_lock.releaseReadLock();

		// Only atomic messages are listed, identified by vid, sender index and serial number;
		// these match the MsgInfo entries that flush compares against.
		messages = msgBuff.getUnDeliverableMsgs().elements();
		while (messages.hasMoreElements()) {
			packet = (Packet) messages.nextElement();
			if (packet.isAtomic()) {
				msgInfo = new MsgInfo(packet.getVid(), packet.getSenderIndex(),
						packet.getSerialNumber());
				unDeliverable.add(msgInfo);
			}
		}

		messages = unDeliverableViewInfo.elements();
		while (messages.hasMoreElements()) {
			msgBuff = ((ViewInfo) messages.nextElement()).getMessageBuffer();

			Vector unDelivered = msgBuff.getUnDeliverableMsgs();

			Enumeration msgQ = unDelivered.elements();
			while (msgQ.hasMoreElements()) {
				packet = (Packet) msgQ.nextElement();
				if (packet.isAtomic()) {
					msgInfo = new MsgInfo(packet.getVid(), packet
							.getSenderIndex(), packet.getSerialNumber());
					unDeliverable.add(msgInfo);
				}
			}
		}

		return unDeliverable;
	}

	/**
	 * return a Packet vector of the messages in the current and all
	 * unDeliverableViewInfo that are not delivered yet.
	 */
	static Vector getUnDeliverableMsgList() throws InterruptedException {
		Enumeration messages = null;
		Vector unDeliverable = new Vector();

		curview_lock.acquireReadLock();
		MessageBuffer msgBuff = curViewInfo.getMessageBuffer();
		curview_lock.releaseReadLock();
		// Unlike getUnDeliverableMsgInfo, this returns the packets themselves, both atomic and
		// non-atomic.
		unDeliverable.addAll(msgBuff.getUnDeliverableMsgs());

		messages = unDeliverableViewInfo.elements();
		while (messages.hasMoreElements()) {
			msgBuff = ((ViewInfo) messages.nextElement()).getMessageBuffer();
			unDeliverable.addAll(msgBuff.getUnDeliverableMsgs());
		}
		return unDeliverable;
	}

	static boolean isFlushing() {
		synchronized (flush_lock) {
			return flushing;
		}
	}

	static BitSet getFlushedFlags() {
		synchronized (flush_lock) {
			return flushedFlags;
		}
	}

	/**
	 * need to check the stability of the message (only for those that may not
	 * be delivered before the actual flush happens) there might be some
	 * messages need to resend depending the latest info from the coordinator.
	 */
	static void flush(Packet packet) throws GroupException, IOException, InterruptedException {
		long[] sendvec = packet.getReceiveArray();
		MessageBuffer msgBuff = null;
		Address coordAddr = null;
		Packet resendPacket = null;

		long receivedTO = packet.getReceivedTONumber();

		// The first flush request after start or term() is answered at once with an empty flush
		// reply and no receive state, since there is nothing this member could resend yet.
		if(initializing)
		{
			initializing = false;

			resendPacket = new Packet(Packet.FLUSH, 0, Transport.getLocalAddress(), 
					FailureDetector.getCoordinator(), null);
			Transport.send(resendPacket);
			return;
		}

		curview_lock.acquireReadLock();
		msgBuff = (curViewInfo.getMessageBuffer());
		//might don't need to do this.
		View view = curViewInfo.getView();
		curview_lock.releaseReadLock();
	

		// re-send the unstable messages to the coordinator (only for those that
		// may not be delivered before this member is installed in a new view.)
		coordAddr = FailureDetector.getCoordinator();
		ListIterator unstableMsg = msgBuff.getUnstableMsgs();
		while (unstableMsg.hasNext()) {
			Packet pkt = (Packet)unstableMsg.next();
			// sendvec holds, per sender index, the highest serial number the coordinator has
			// received. Messages at or below it are skipped; for example, with sendvec[2]=7,
			// serial 7 from sender 2 is not resent but serial 8 is.
			if (sendvec != null && sendvec.length > pkt.getSenderIndex()) {
				if (pkt.getSerialNumber() <= sendvec[pkt.getSenderIndex()]) {
					continue;
				}
			}
			// The coordinator already holds its own messages, so they are never sent back to it.
			if (coordAddr.equals(pkt.getSourceAddress())) {
				// message from the coordinator
				continue;
			}
			resendPacket = new Packet(Packet.FORWARD, 0,
					Transport.getLocalAddress(), coordAddr, pkt);
			Transport.send(resendPacket);
		}


		// re-send the unTO-delivered messages in msgBuff to the coordinator
		// (only for those that may not be delivered before this member is installed in a new view.)
		ListIterator unToDeliverMsg = msgBuff.getTotalOrderedMsgList().listIterator();
		while (unToDeliverMsg.hasNext()) {
			Packet pkt = (Packet)unToDeliverMsg.next();
			// receivedTO is the highest total-order sequence the coordinator has received; only
			// messages beyond it are resent.
			if (pkt.getSequenceNumber() > receivedTO) {
				if (coordAddr.equals(pkt.getSourceAddress())) {
					// message from the coordinator
					continue;
				}
				resendPacket = new Packet(Packet.FORWARD, 0,
						Transport.getLocalAddress(), coordAddr, pkt);
				Transport.send(resendPacket);
			}
		}

		// re-send the atomic unDeliverable messages contained in all UndeliverableViewInfo
		// that the coordinator does not list as undeliverable
		Vector unDeliverableMsgList = packet.getUnDeliverableMsgList();
		Enumeration undelivered = unDeliverableViewInfo.elements();
		while (undelivered.hasMoreElements()) {
			Enumeration messages = ((ViewInfo) undelivered.nextElement())
					.getMessageBuffer().getUnDeliverableMsgs().elements();

			while (messages.hasMoreElements()) {
				Packet pkt = (Packet) messages.nextElement();
				if (!pkt.isAtomic()) {
					continue;
				}
				MsgInfo msgInfo = new MsgInfo(pkt.getVid(), pkt
						.getSenderIndex(), pkt.getSerialNumber());
				// Relies on MsgInfo equality to match the entries the coordinator listed as
				// undeliverable.
				if (!unDeliverableMsgList.contains(msgInfo)) {
					if (coordAddr.equals(pkt.getSourceAddress())) { 
						// message from the coordinator
						continue;
					}
					resendPacket = new Packet(Packet.FORWARD, 0,
						Transport.getLocalAddress(), FailureDetector.getCoordinator(), pkt);
					Transport.send(resendPacket);
				} 
			}
		}

		// add the receive state to the packet sent to the coordinator
		Packet flushAckPacket = new Packet(Packet.FLUSH, 0,
				Transport.getLocalAddress(), FailureDetector.getCoordinator(), null);
		flushAckPacket.setReceiveArray(msgBuff.getReceiveVector());
		flushAckPacket.setUnDeliverableMsgList(getUnDeliverableMsgInfo());
		flushAckPacket.setReceivedTONumber(msgBuff.getReceivedTONumber());
		// A failed send is tolerated; either a new coordinator will take over or the failure
		// detector will time out.
		try {
			Transport.send(flushAckPacket);
		} catch (Exception e) {
			if (GroupCommunication.shouldLog(GroupCommunication.WARNING) 
					&& GroupCommunication.isReady()) {
				GroupCommunication.log("Warning: Can't send a FLUSH message.", e);
			}
			// ignore. Either a new coordinator will take place, or
			// messageSent operation would timeout and result in a FD timeout.
		}
	}

	static void endFlush(Packet packet) throws GroupException, IOException, InterruptedException {

		View currentView = null;
		Packet resendPacket = null;
		Vector delivered = null;
		Vector unDeliverable = null;
		FlushInfo info = null;
		long sequence = -1;
		Vector delivered2 = new Vector();
		Vector resendedPackets = new Vector();

		//find the vector index of the src and set it's flag
		synchronized (flush_lock) {
			// Flush replies that arrive when no flush is in progress are logged but not recorded,
			// and end the call below.
			if(flushedFlags != null
			){
				flushedFlags.set(packet.getSenderIndex()); //get the sender index.
				info = new FlushInfo((Address) packet.getSourceAddress(), packet.getReceiveVector(), packet.getUnDeliverableMsgList(), packet.getReceivedTONumber());
				flushInfoVector.add(info);
			} 
			else if(GroupCommunication.shouldLog(GroupCommunication.ERROR)){
				GroupCommunication.log("Internal Error: flushedFlags is null.");
			}
		}

		// check newViewInfo, if all flags are set, then cast resend message to this member
		latestview_lock.acquireReadLock();
		try {
			Vector allMembers = latestViewInfo.getView().getMembers();
			// Any member index whose bit is still clear means a reply is missing; each reply
			// re-runs this check, and only the last one gets past it.
			for (int i = 0; i < allMembers.size(); i++) {
				if (flushedFlags == null || !flushedFlags.get(i)) { //wait till all receipients send FLUSHACK message
					return;
				}
			}
		}
		finally {
			latestview_lock.releaseReadLock();
		}

		// Resend The message. 
		// 1. the coordinator don't receive a message at all.
		// 2. a message may not exist on a memeber (who is installed earlier than the coordinator) 
		//    other than the coordinator and other members who crashed.
		curview_lock.acquireReadLock();
		currentView = curViewInfo.getView();
		MessageBuffer msgBuff = curViewInfo.getMessageBuffer();
		curview_lock.releaseReadLock();
		// Every reply collected in this round is replayed; the vector is dropped by updateView at
		// the end.
		ListIterator flushMsgsIter = flushInfoVector.listIterator();

		List[] stable = msgBuff.getUnStableMsgMatrix();

		Vector allUnDeliverable = getUnDeliverableMsgList();
		Vector totalOrdered = msgBuff.getTotalOrderedMsgList();

		while (flushMsgsIter.hasNext()) {
			info = (FlushInfo) flushMsgsIter.next();

			if (info != null) {
				delivered = info.receiveVector;
				unDeliverable = info.unDeliverableVector;
				sequence = info.totalOrderedMsgNumber;
			}
			// The index is taken from the current (old) view; a member that is new in this view
			// gets -1 and therefore receives every other sender's messages.
			int senderIndex = (currentView.getMembers()).indexOf(info.source);
			if (delivered != null) {
				for (int i = 0; i < delivered.size() && i < stable.length; i++) {
					Packet stablePacket = null;
					ListIterator iter = stable[i].listIterator();
					while (iter.hasNext()) {
						// A member's own messages are not sent back to it, so that row is skipped.
						if (i == senderIndex) // dont resend a member it's own messages as a verification 
							break;
						stablePacket = (Packet) iter.next();
						// Entry i is the member's highest received serial number from sender i;
						// any stable message with a higher serial is resent to it.
						if (((Long) delivered.elementAt(i)).longValue() < (stablePacket.getSerialNumber())) {
							resendPacket = new Packet(Packet.DELIVER, 0,
									Transport.getLocalAddress(), info.source, stablePacket);
							try {
								Transport.send(resendPacket);
							}
							catch (Exception e) {
								//ignore, same reason as above. member failuare detection
								//will pick it up.   
							}

						}
					}
				}
				//deliver the Total Ordered messages
				Enumeration toQueue = totalOrdered.elements();
				while (toQueue.hasMoreElements()) {
					Packet nextPacket = (Packet)toQueue.nextElement();
					if (nextPacket.getSequenceNumber() > sequence) {
						resendPacket = new Packet(Packet.DELIVER,
								0, Transport.getLocalAddress(), info.source, nextPacket);
						try {
							Transport.send(resendPacket);
						} catch (Exception e) {
						//ignore, same reason as above. member failuare detection will pick it up.
						}
					}
				}
			}
			Enumeration queue = allUnDeliverable.elements();
			while (queue.hasMoreElements()) {
				Packet nextPacket = (Packet) queue.nextElement();
				if (nextPacket.isAtomic()) {
					MsgInfo nextMsgInfo = new MsgInfo(nextPacket.getVid(), nextPacket.getSenderIndex(), nextPacket.getSerialNumber());
					// Held atomic messages are resent unless the member already listed them or
					// they came from that member.
					if (unDeliverable != null && nextPacket != null && !unDeliverable.contains(nextMsgInfo) && nextPacket.getSenderIndex() != senderIndex) {
						resendPacket = new Packet(Packet.DELIVER, 0,
								Transport.getLocalAddress(), info.source, nextPacket);
						try {
							Transport.send(resendPacket);
						}
						catch (Exception e) {
							//ignore, same reason as above. member failuare detection will pick it up.
						}

					}
				}
			}

			// Index 0 is the coordinator, which installs the view locally and does not need an
			// end-of-flush message.
			if (senderIndex != 0) { // only if it is not the coordinator do we resend flush message
				resendPacket = new Packet(Packet.FLUSHOVER, 0,
					Transport.getLocalAddress(), info.source, null);
				resendPacket.setReceiveArray(msgBuff.getReceiveVector());
				resendPacket.setReceivedTONumber(msgBuff.getReceivedTONumber());
				resendedPackets.addElement(resendPacket);
			}
		}

		//tell the user that all messages sent up through the virtual-syncronous view
		//has been sent.
		updateView(SYSTEM_GROUP);

		//send the collected packets now that the view is updated
		for (int i = 0; i < resendedPackets.size(); i++) {
			Packet pendingPacket = null;
			try {
				pendingPacket = (Packet)resendedPackets.elementAt(i);
				Transport.send(pendingPacket);
			} 
			catch (Exception e) {
				if (GroupCommunication.shouldLog(GroupCommunication.INFO)) {
					GroupCommunication.log("Unable to send " + pendingPacket + ". " + e.getMessage());
				}
			}
		}
	}

	/**
	 * ro selects whether the read or the write lock is released; any release failure is only
	 * logged.
	 */
	static void releaseCurrentViewLock(String groupName, boolean ro) {
		try {
			if (ro)
				getCurrentViewInfoRWLock(groupName).releaseReadLock();
			else
				getCurrentViewInfoRWLock(groupName).releaseWriteLock();
		} catch (Exception ex) {
			if (GroupCommunication.shouldLog(GroupCommunication.INFO)) {
				GroupCommunication.log("Unable to release view lock: ", ex);
			}
		}
	}

	/**
	 * Returns the smallest key of the table, or null if it is null or empty.
	 */
	static Integer getOldestViewIdFrom(Hashtable groupQList) {
		Set s;
		Integer ret = null;

		if (groupQList != null) {
			// Locked on the table itself so the key snapshot is consistent; the TreeSet then sorts
			// the keys so that first() is the smallest vid.
			synchronized (groupQList) {
				if (groupQList.size() > 0) {
					s = groupQList.keySet();
					ret = (Integer) new TreeSet(s).first();
				}
			}
		}
		return ret;
	}

}
