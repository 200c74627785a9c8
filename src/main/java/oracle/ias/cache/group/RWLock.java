/*
 * Coordinates shared readers and one exclusive writer on the object's own monitor: acquire calls
 * wait until their condition holds, and release calls decrement a count and wake every waiter.
 * Readers are held back while any writer waits or is active, so writers go first. Each acquire
 * must be paired with the matching release by the caller.
 */
package oracle.ias.cache.group;

// --------------------------------------------------------------------------
//  RWLock
//
//  Oracle Internet Application Server Distributed Objects Cache
//
//
//  A Reader-Writer lock. Unlike conventional readers/writer locks, 
//  it favors the writer, is not reentrant, and is built on Java 
//  <code>wait()</code> and <code>notifyAll()</code>.
//
//  -------------------------------------------------------------------------
public class RWLock 
{
    // ----------------------------------------------------
    // Conditions for proceeding
    // ----------------------------------------------------
    private boolean allowReader() 
    {
        // Counting waiting writers here is what gives writers priority: a new reader waits as soon
        // as one writer is queued, even if only readers hold the lock.
        return waitingWriters == 0 && activeWriters == 0;
    }

    private boolean allowWriter() {
        // A writer needs the lock fully free; a thread holding a read lock that asks for the write
        // lock waits on itself forever, since the lock records no owner.
        return activeReaders == 0 && activeWriters == 0;
    }

    // ----------------------------------------------------
    // Number of threads 
    // ----------------------------------------------------
    private int waitingWriters = 0;
    private int activeWriters = 0;
    private int waitingReaders = 0;
    private int activeReaders = 0;
    
    public synchronized void acquireReadLock()
        throws InterruptedException 
    {
        ++waitingReaders;
    
        try 
        {
            while (!allowReader())
                wait();
            
        } 
        catch (InterruptedException e) 
        {
            --waitingReaders;
            throw e;
        }
        
        --waitingReaders;
        ++activeReaders;
    }
    
    public synchronized void releaseReadLock() 
    {
        --activeReaders;
        // notifyAll rather than notify because readers and writers wait on the same monitor, and a
        // single wake-up could reach a thread that still cannot proceed.
        notifyAll();
    }

    public synchronized void acquireWriteLock() 
        throws InterruptedException 
    {
        ++waitingWriters;
    
        try 
        {
            while (!allowWriter())
                wait();
            
        } 
        catch (InterruptedException e) 
        {
            // Undoing the count on interrupt matters: a leftover waitingWriters would keep
            // allowReader false and block every later reader.
            --waitingWriters;
            throw e;
        }

        --waitingWriters;
        ++activeWriters;
    }
    
    public synchronized void releaseWriteLock() 
    {
        --activeWriters;
        notifyAll();
    }

    // ----------------------------------------------------
    // Identifies this lock in toString()
    // ----------------------------------------------------
    private int id = counter++;
    static int counter = 0;

    public String toString() 
    {
        return new String("name: RWLock-" +  id +
                          " wr:" + waitingReaders + 
                          ", ar:" + activeReaders + 
                          ", ww:" + waitingWriters + 
                          ", aw:" + activeWriters);
    }
    
}
