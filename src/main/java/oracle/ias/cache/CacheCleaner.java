package oracle.ias.cache;

/**
 * The cache cleaner thread. It wakes on a due TTL element, a wakeup, the
 * clean interval or the ping interval, cleans the cache, and with a disk
 * cache writes this process's time stamp and queues the dead process
 * detection every ping interval.
 */
class CacheCleaner extends Thread {

    private TimeQ q;

    /** time of the last time stamp write */
    private long lastPing;

    CacheCleaner() {
        super("CacheCleaner");
        // Daemon, so this thread never keeps the JVM alive on its own.
        setDaemon(true);
        q = CacheInternal.ttlQ;
        lastPing = System.currentTimeMillis();
    }

    public void run() {
        boolean disk = CacheInternal.cAttr.diskPath != null;

        while (CacheInternal.isReady() && !q.isResting()) {
            long now = System.currentTimeMillis();
            long ms = 0;
            if (CacheInternal.intvllen > 0) {
                // Wait until the current clean interval ends, but never less than 1 ms. For
                // example, interval 1000, length 500 and now 1600 give max(1, -100) = 1.
                ms = Math.max(1, CacheInternal.interval +
                              CacheInternal.intvllen - now);
            }
            if (disk && CacheInternal.pingInterval > 0) {
                // With a disk cache, the next time stamp is due at lastPing + pingInterval. The
                // shorter of the two waits wins.
                long p = Math.max(1, lastPing + CacheInternal.pingInterval - now);
                ms = (ms == 0) ? p : Math.min(ms, p);
            }
            q.waitFor(ms);

            // The cache may have been closed while this thread waited.
            if (!CacheInternal.isReady() || q.isResting()) {
                break;
            }

            try {
                boolean newInterval = CacheInternal.newInterval();
                CacheInternal.cleanCache(newInterval);
                if (newInterval) {
                    CacheInternal.cleanIdle();
                }

                // Read the clock again because cleaning can take noticeable time.
                now = System.currentTimeMillis();
                if (disk && now - lastPing >= CacheInternal.pingInterval) {
                    lastPing = now;
                    CacheInternal.writeOurTimeStamp(CacheInternal.distributed);
                    CacheInternal.asyncTaskQ.putTask(
                        new Task(Task.DEATHDETECTION, null));
                    if (CacheInternal.invalidationList != null &&
                        CacheInternal.invalidationList.size() != 0) {
                        CacheInternal.asyncTaskQ.putTask(
                            new Task(Task.CLEANDISK, null));
                    }
                }
            } catch (Exception ex) {
                // The exception is logged and the loop continues, so one failed pass does not stop
                // the cleaner.
                CacheInternal.exceptionLog(CacheInternal.MEM, ex);
            }
        }
    }
}
