/*
 * A daemon thread that wakes every SECONDS. On the coordinator it multicasts a PING carrying the
 * local stable vector and total-order number. On every FACTOR-th round it first kills and reports
 * the members still pending, then records who must reply before the next such round. Other members
 * only check how long ago a PING arrived, and they report the coordinator as failed after ten
 * minutes. gotReply and gotPinged update the state these checks read, getInstance hands out one
 * shared instance, and stopit ends the loop.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Monitor
 */

public class Monitor extends Thread {

	/**
	 * Sleep interval in seconds between rounds.
	 */
	final static int SECONDS = 20 ;

	/**
	 * Reply checks run when counter is a multiple of this; at 20 s per round they are 300 s apart.
	 */
	final static int FACTOR = 15 ;

	boolean work ;

	byte[] long_lock = new byte[0] ;

	volatile long lastPinged ;

	byte[] lock = new byte[0] ;

	/**
	 * Members that have not replied since the last check; null until the first check round has
	 * pinged.
	 */
	HashSet pendingReply = null ;

	static Monitor instance = null ;

	/**
	 * Static count of rounds that completed without an exception.
	 */
	static long counter = 0 ;

	Monitor() {
                 super() ;
                 work = true ;
                 synchronized(long_lock) {
                   lastPinged = System.currentTimeMillis() ;
                 }
                 setName("Group Monitor");
                 setDaemon(true) ;
         }

	public static Monitor getInstance() {
		if(instance == null) {
                        instance = new Monitor();
                }
                return instance ;
         }

         /**
          * An interrupt skips straight back to the loop test, so after stopit clears work the loop
          * ends.
          */
         public void run() {
		 while(work) {
                        try{
                        	Thread.sleep(SECONDS * 1000) ;
                                if(Transport.isMyself(FailureDetector.getCoordinator())) {
                                	ping() ;
                                } else {
                                	check() ;
                                }

				counter ++ ;
                        } catch(InterruptedException e) {
                                continue ;
                        } catch(GroupException e) {
				if(GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                                	GroupCommunication.log("Monitor Exception:", e) ;
				}
                        } catch(Exception e) {
				if(GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                                	GroupCommunication.log("Monitor Exception:", e) ;
				}
                        }
                }
        }

	public void ping() throws GroupException, IOException, InterruptedException {
         	GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock() ;
         	View view = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView() ;
         	GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock() ;

        	GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock() ;
         	MessageBuffer buffer = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getMessageBuffer();
         	GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock() ;

         	// check if any of the members haven't been replying
         	if(counter % FACTOR == 0) {
			// pendingReply is copied under the lock so that KILL sends and failure handling run
			// without it.
			HashSet set = null ;

			synchronized(lock) {
				if(pendingReply != null && pendingReply.size() > 0) {
					set = new HashSet(pendingReply) ;
				}
			}

			if(set != null && set.size() != 0) {
            			Iterator it = set.iterator() ;

				while(it.hasNext()) {
					Address addr = (Address)it.next() ;
					// Members that have left the view are only dropped from the copy.
					if(view.getMembers().contains(addr)) {
						if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
							GroupCommunication.log("No reply from " + addr + ": declare it dead.") ;
						}
						// A failed KILL send is logged, and processFailure still runs.
						Packet packet = new Packet(Packet.KILL, 0, Transport.getLocalAddress(), addr, null) ;
                            			try {
                                    			Transport.send(packet) ;
                            			} catch(Exception e1) {
							if(GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                                    				GroupCommunication.log("Warning, can't send to " + addr, e1) ;
							}
                       				}
						FailureDetector.processFailure(addr) ;
					} else {
						it.remove() ;
					}
                		}
        		}
      		}

         	//ping to see who is still alive
         	if(view.getMembers().size() > 1) {
			Packet packet = new Packet(Packet.PING, 0, Transport.getLocalAddress(),
									GroupManager.SYSTEM_GROUP, new Long(counter)) ;
                	// Receivers get the local stable vector and total-order number with the PING.
                	packet.setReceiveArray(buffer.getStableVector()) ;
	                packet.setReceivedTONumber(buffer.getReceivedTONumber()) ;
        	        buffer.setUpdated(false);
         		ReplyInfo repinfo = Transport.multicast(packet) ;

         		// if no reply, declare dead
         		if(counter % FACTOR == 0) {
				synchronized(lock) {
					pendingReply = new HashSet(repinfo.getView().getMembers()) ;
					pendingReply.remove(Transport.getLocalAddress()) ;
				}
			}
         	}
        }

        /**
         * Ignored before the first check round has set pendingReply.
         */
        void gotReply(Address addr) {
		synchronized(lock) {
			if(addr == null || pendingReply == null) {
                		return ;
			}

			if(pendingReply.size() > 0) {
				pendingReply.remove(addr) ;
			}
		}
        }

        void gotPinged() {
		synchronized(long_lock) {
               		lastPinged = System.currentTimeMillis() ;
		}
        }

        void check() throws InterruptedException {
         	long current = System.currentTimeMillis() ;
         	// Ten minutes, i.e. 600000 ms, without a PING.
         	if(current - lastPinged > (10 * 60 * 1000)) {
			if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                		GroupCommunication.log("Haven't got PING message. Declare Coordinator Dead.") ;
			}
                	FailureDetector.failureDetected(FailureDetector.getCoordinator()) ;
         	}
        }

        /**
         * Clears the shared instance so getInstance builds a new one, then interrupts the sleep so
         * run sees work is false.
         */
        public void stopit() {
                work = false ;
                instance = null ;
                interrupt() ;
                yield() ;
        }
}
