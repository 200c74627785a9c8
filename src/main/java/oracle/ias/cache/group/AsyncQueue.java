package oracle.ias.cache.group;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A FIFO of Jobs that Receiver threads hand to the Sender thread, so that
 * they never block on a socket write.
 */
public class AsyncQueue {
  private LinkedList jobs = new LinkedList();

  synchronized void enqueue(Job j) {
    jobs.addLast(j);
    // Wakes a Sender waiting in sleep.
    notifyAll();
  }

  /**
   * @return the oldest job, or null if the queue is empty.
   */
  synchronized Job dequeue() {
    return jobs.isEmpty() ? null : (Job) jobs.removeFirst();
  }

  /**
   * Waits up to ms for a job or a wakeup; returns at once if a job is queued.
   */
  synchronized void sleep(long ms) {
    // Skips the wait when jobs are queued, so an enqueue before sleep is not missed. An ms of 0
    // waits until an enqueue or a wakeup.
    if (jobs.isEmpty()) {
      try {
        wait(ms);
      } catch (InterruptedException e) {
      }
    }
  }

  synchronized void wakeup() {
    notifyAll();
  }

  /**
   * Holds the lock while building the text, so the listing is a consistent snapshot.
   */
  synchronized void dump() {
    StringBuffer sb = new StringBuffer("--- AsyncQueue: " + jobs.size() + " job(s) ---");
    for (Iterator it = jobs.iterator(); it.hasNext();) {
      sb.append("\n").append(it.next());
    }
    GroupCommunication.log(sb.toString());
  }
}
