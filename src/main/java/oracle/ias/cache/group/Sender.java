package oracle.ias.cache.group;

/**
 * The class to send messages asynchronously.
 *
 */

public class Sender extends Thread
{

AsyncQueue asq;

boolean work=true;


/**
 * Constructing Sender instance.
 *
 * @param asq AsyncQueue instance
 */
public Sender(AsyncQueue asq)
{
  super();
  this.asq = asq;
  setName("Sender");
  setDaemon(true);
}

/**
 * Start Sender thread; it sleeps when no jobs are available 
 * in AsyncQueue.
 */
public void run()
{
  Job j;

  // The queue is drained fully before waiting, so work is checked only between batches, and a job
  // already dequeued still runs after stopit.
  while (work) 
  {
    do 
    {
      j=asq.dequeue();
      if (j!=null) execute(j);
    } 
    while (j!=null);
    asq.sleep(6000);  // wait for new jobs or a wakeup
  }
}

/**
 * Processing a particular job in AsyncQueue, send message to other servers.
 *
 * @param j instance of Job
 */
void execute(Job j)
{
  // Any Exception or Error from one job is logged and dropped, so the thread keeps serving later
  // jobs; a failed job is not retried.
  try
  {
    switch(j.action) 
    {
    case Job.SEND:
      Transport.syncSend((Packet)j.argument);
      break;
    case Job.TOTALSEND:
      Transport.syncSendTotalOrderedMsg((Packet)j.argument);
      break;
    case Job.MULTICAST:
      Transport.syncMulticast((Packet)j.argument);
      break;
    case Job.TOTALMULTICAST:
      Transport.syncMulticastTotalOrderedMsg((Packet)j.argument);
      break;
    default:
      if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) 
      {
        GroupCommunication.log("Invalid Job.");
      }
      break;
    }
  }
  catch (Exception ex)
  {
    if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) 
    {
      GroupCommunication.log(
        "Warning: Asynchronize Sender Exception.", ex);
    }
  }
  catch (Error er)
  {
    if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) 
    {
      GroupCommunication.log(
        "Warning: Asynchronize Sender Error.", er);
    }
  }
}

/**
 * Stop Sender thread, once the server has shut down.
 */
void stopit()
{
  work=false;
  // Wakes the waiting thread so it sees work=false without waiting out the sleep.
  asq.wakeup();
}

}
