package oracle.ias.cache;

import java.util.Vector;

/**
 * Outstanding responses of synchronous (REPLY) requests, waited for or cancelled together.
 */
class ResponseList {
  private Vector list = new Vector();

  synchronized void addToReplyList(Response r) {
    list.addElement(r);
  }

  /**
   * Waits for every response, at most ms in all, and frees each finished one. On timeout the
   * unfinished responses stay in the list, so the caller may wait again.
   *
   * @exception ResponseFailedException a remote cache answered with a failure
   * @exception TimeoutException not every response came in time
   */
  synchronized void waitForAll(int ms) throws CacheException, InterruptedException {
    // One deadline for the whole list: each response gets only the time the earlier ones left
    // over.
    long end = System.currentTimeMillis() + ms;
    while (!list.isEmpty()) {
      Response r = (Response) list.elementAt(0);
      long left = end - System.currentTimeMillis();
      // Passes 0 once the deadline has passed, never a negative wait.
      r.waitFor(left > 0 ? (int) left : 0);
      // Reached only when waitFor returns. A TimeoutException thrown there keeps r at the head, so
      // a later call waits on it again.
      list.removeElementAt(0);
      CacheInternal.respQ.freeRespSlot(r.id);
      // Any status but 1, or an attached exception, fails the whole wait. The responses behind
      // this one stay in the list.
      if (r.status != 1 || r.getException() != null) {
        throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL, r.getException(),
                                          r.cacheName);
      }
    }
  }

  /**
   * Frees every response and empties the list.
   */
  synchronized void cancelAll() {
    for (int i = 0; i < list.size(); i++) {
      CacheInternal.respQ.freeRespSlot(((Response) list.elementAt(i)).id);
    }
    // Cleared after the loop, so the indices stay valid while the slots are freed.
    list.removeAllElements();
  }
}
