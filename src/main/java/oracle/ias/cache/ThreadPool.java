package oracle.ias.cache;

import java.util.Vector;

/**
 * The pool of worker threads that execute the Tasks of the asynchronous
 * task queue. The pool grows toward its maximum while fewer than 3 workers
 * are idle; the idle count also limits what a worker may take (see
 * getAcceptPriority), so that waiting workers can always be answered.
 */
class ThreadPool {

    /** the current pool; replaced by init */
    private static ThreadPool pool = new ThreadPool(null, 0);

    /**
     * Every worker ever started. Ended workers are never removed, so they still count toward max
     * and toward name numbers.
     */
    private Vector workers = new Vector();
    private TaskQ q;
    private int max;
    private int idle;     // workers waiting in TaskQ.getTask
    private boolean stopped;

    private ThreadPool(TaskQ q, int max) {
        this.q = q;
        this.max = max;
    }

    static void init(int min, int max, TaskQ q) {
        ThreadPool p = new ThreadPool(q, max);
        // addWorker must run under the pool's lock, as in setBusy. Otherwise an early worker could
        // grow the pool while min are still being started.
        synchronized (p) {
            for (int i = 0; i < min; i++) {
                p.addWorker();
            }
        }
        // Published only after min workers are started. The previous pool is not stopped here.
        pool = p;
    }

    /** interrupts the workers of the current pool */
    static void interrupt() {
        // Reaches only the current pool. Workers of a replaced pool are not interrupted.
        Vector v = pool.workers;
        for (int i = 0; i < v.size(); i++) {
            ((Thread) v.elementAt(i)).interrupt();
        }
    }

    /** whether any worker of the current pool is alive */
    static boolean isAlive() {
        Vector v = pool.workers;
        for (int i = 0; i < v.size(); i++) {
            if (((Thread) v.elementAt(i)).isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** stops the pool from growing; the workers end when the queue rests */
    static void term() {
        // Only blocks growth. Running workers end when getTask gives them null.
        synchronized (pool) {
            pool.stopped = true;
        }
    }

    /**
     * The kind of Task the calling worker may take: 0 anything, 1 group
     * messages and responses, 2 responses only. It is 0 while 3 or more
     * workers are idle, 1 at 2 idle and 2 below.
     */
    static int getAcceptPriority() {
        Thread t = Thread.currentThread();
        // Threads outside a pool may take any Task.
        if (!(t instanceof Worker)) {
            return 0;
        }
        // Reads the idle count of the pool the worker belongs to, which may not be the current
        // pool.
        int n = ((Worker) t).pool.getIdle();
        return (n >= 3) ? 0 : ((n == 2) ? 1 : 2);
    }

    private synchronized int getIdle() {
        return idle;
    }

    private void addWorker() {
        // Names follow start order: CacheWorker-0, CacheWorker-1, and so on.
        Worker w = new Worker(this, workers.size());
        workers.addElement(w);
        w.start();
    }

    private synchronized void setIdle() {
        idle++;
    }

    /** a worker left getTask; grow when too few are idle */
    private synchronized void setBusy(boolean gotTask) {
        // Idle drops before growth is checked. Example: with max 10 and 3 idle, taking a task
        // leaves 2 idle and starts a new worker.
        idle--;
        // A worker leaving on a null task never starts another.
        if (gotTask && !stopped && idle < 3 && workers.size() < max) {
            addWorker();
        }
    }

    private static class Worker extends Thread {
        ThreadPool pool;

        Worker(ThreadPool pool, int n) {
            super("CacheWorker-" + n);
            // Daemon, so idle workers do not keep the VM alive.
            setDaemon(true);
            this.pool = pool;
        }

        public void run() {
            while (true) {
                // Counted idle before getTask, so getAcceptPriority sees this worker while it
                // waits.
                pool.setIdle();
                Task t = pool.q.getTask();
                pool.setBusy(t != null);
                if (t == null) {
                    break;
                }
                try {
                    t.execute();
                } catch (Exception ex) {
                    CacheInternal.exceptionLog(CacheInternal.CACHEMGR, ex);
                }
            }
        }
    }
}
