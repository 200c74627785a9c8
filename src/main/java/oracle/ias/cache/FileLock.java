package oracle.ias.cache;

import java.io.File;
import java.io.IOException;

/**
 * A lock on a disk cache directory, held by creating the file
 * <code>_lock_</code> in it. Nothing is touched on disk until the lock is
 * requested.
 */
class FileLock {

    static final String LOCKFILE = "_lock_";
    private static final int SLEEP = 10;   // ms between tries

    private File file;
    private boolean held;

    /**
     * @param dir the directory to lock
     * @param exclusive true if no other process uses the directory (the lock
     *        file is used either way)
     */
    FileLock(String dir, boolean exclusive) {
        file = new File(dir, LOCKFILE);
    }

    /**
     * Gets the lock.
     *
     * @param who name of the caller, for the log
     * @param retry number of tries, 0 to try until the lock is acquired
     * @return true if the lock is acquired
     */
    boolean getLock(String who, int retry) {
        // i counts tries from 1, so retry 3 makes at most three attempts with a 10 ms sleep
        // between each pair.
        for (int i = 1; ; i++) {
            if (tryLock()) {
                return true;
            }
            if (retry > 0 && i >= retry) {
                break;
            }
            try {
                Thread.sleep(SLEEP);
            } catch (InterruptedException ex) {
                // An interrupt ends the waiting and is treated as a failed lock.
                break;
            }
        }
        if (CacheInternal.shouldLog(CacheLogger.DEBUG)) {
            CacheInternal.log(CacheInternal.DISK + who +
                " can't get lock " + file);
        }
        return false;
    }

    private synchronized boolean tryLock() {
        // One object holds the lock at most once: a second try fails until releaseLock, so the
        // lock is not reentrant.
        if (held) {
            return false;
        }
        try {
            // createNewFile creates the file only if it is absent, as one step, so of several
            // processes racing for the directory only one succeeds.
            if (!file.createNewFile()) {
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        held = true;
        return true;
    }

    synchronized void releaseLock() {
        if (held) {
            held = false;
            // Only the holder deletes the file; a file left by another process stays until
            // cleanLock.
            file.delete();
        }
    }

    /** true if the lock is held by this object or the lock file exists */
    synchronized boolean exists() {
        return held || file.exists();
    }

    /** removes a lock file left in dir */
    static void cleanLock(String dir) {
        // Deletes the file whoever created it.
        new File(dir, LOCKFILE).delete();
    }
}
