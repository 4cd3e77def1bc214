package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The AutoJobRunner holds a list of jobs, which are executed in a regular
 * interval in an own thread. It is fairly simple and fast, therefore this
 * implementation is sufficient for a small number of background tasks.
 */
public class AutoJobRunner implements Runnable {
  static long MAX_EXECUTION_PERIOD = Long.MAX_VALUE;
  private ArrayList<AutoJob>  jobs           = new ArrayList<AutoJob>(5);
  private Thread              ownThread      = null;
  private volatile boolean    alive          = true;
  private long                executionPeriode = MAX_EXECUTION_PERIOD;
  
  /**
   * The background runner has to be initialized before anybody can use it.
   * It does nothing, if the background thread is already started.
   */
  protected void initialize() {
    synchronized(this) {
      if(ownThread == null) {
        // Named for its role as the only thread; the field is assigned under the lock, so a second
        // call finds it non-null and starts nothing.
        ownThread = new Thread(this, "JCoTimeoutChecker");
        // Daemon so the runner never keeps the JVM alive; stop() clears the flag and wakes the
        // thread from its wait().
        ownThread.setDaemon(true);
        ownThread.start();        
      }
    }    
  }
  
  void stop() {
    alive = false;
    synchronized(jobs) {
      jobs.notify();
    }
  }
  /**
   * The AutoJob interface defines method, which are needed for the execution
   * of a job.
   */
  interface AutoJob {
    /**
     * Return the latest point in time, when the job was executed
     * @return execution time
     */
    long getLastExecutionTime () ;
    /**
     * Return the period, in which the job is executed
     * 
     * @return periode in milliseconds
     */
    long getExecutePeriode();
    /**
     * The inplementation of this method have to perform the job, e.g.
     * if a function have to executed, this methods has to performed before 
     * it returns. The execution time should be the current time.
     */
    void execute() throws Exception;
  }
  
  /**
   * Add a job to this runner, if it not already in the list.
   * @param newJob the job which has to be performed
   * @return true, if the job was added.
   */
  boolean addJob(final AutoJob newJob) {
    // A duplicate is not added again, but its period still takes part in the minimum-period check
    // below.
    boolean performAdd = true;
    synchronized(jobs) {
      if(jobs.contains(newJob)) 
        performAdd = false;
      if(performAdd)
        jobs.add(newJob);
      long jobExecutionPeriode = newJob.getExecutePeriode(); 
      // if the execution periode of the new job is smaller than the smallest execution periode,
      // the running job have to notify to recalculate the wait time
      if(executionPeriode > jobExecutionPeriode) {
        executionPeriode = jobExecutionPeriode;
        jobs.notify();
      }
      // if this is the only job, we notify the thread to resume the ececution request
      if(performAdd && jobs.size() == 1)
        jobs.notify();
    }
    return performAdd;
  }
  /**
   * Remove a job from this list. If the job is not contained in the list,
   * nothing happens.
   * @param job job, which is to remove
   * @return true, if the job is removed
   */
  boolean removeJob(AutoJob job) {
    boolean remove;
    synchronized(jobs) {
      remove = jobs.remove(job);
    }
    return remove;
  }
  /**
   * Executes all due jobs and waits for the smallest execution periode
   * of the registered jobs.
   */
  public void run() {
    while(alive) {
      synchronized(jobs) {
        // Reset on every pass so the minimum follows the jobs still registered; a removed
        // short-period job stops shortening the wait.
        executionPeriode = MAX_EXECUTION_PERIOD;
        long currentTime = System.currentTimeMillis();        
        Iterator<AutoJob> it = jobs.iterator();    
        while(it.hasNext()) {
          // Jobs run while holding the jobs lock, so addJob and removeJob block until a slow job
          // returns.
          try {
            AutoJob aJob = it.next();
            long jobExecutionPeriode = aJob.getExecutePeriode();
            // the period counts even if the job throws, so that it runs again
            if(executionPeriode > jobExecutionPeriode)
              executionPeriode = jobExecutionPeriode;
            // ckeck and execute job, if it is necessary
            if(currentTime > (aJob.getLastExecutionTime() + jobExecutionPeriode)) {
              aJob.execute();
            } 
          }
          catch(Throwable t) {
            if ( Trace.isOn(4, true) ) {
              Trace.fireTrace(4, "[JCoAPI] Exception in background thread", t);
            }
          }
        }
      }
      try {
        synchronized(jobs) {
          // stop() notifies under this lock, so a stop that came after the jobs ran is seen here
          if(!alive)
            break;
          // A zero or negative minimum period reaches wait(long) directly; zero waits forever, a
          // negative value makes wait throw and is traced below.
          if(jobs.isEmpty())
            jobs.wait();
          else 
            jobs.wait(executionPeriode);
        }
      }
      catch(Exception e) {
        Trace.fireTraceCritical("[JCoAPI] unexpected exception in wait", e);
      }
    }
  }
}
