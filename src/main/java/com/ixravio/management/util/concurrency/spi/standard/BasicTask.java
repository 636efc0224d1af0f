/*
 * Runs a Runnable repeatedly through an IScheduler: the constructor schedules the first run after
 * initialDelay, and each execute schedules the next. The monitor on this guards isRunning and
 * cancelled; cancel marks the task, tries to remove the pending job, and with wait blocks until a
 * running execution finishes and calls notifyAll.
 */
package com.ixravio.management.util.concurrency.spi.standard;

import com.ixravio.management.exception.InterruptedRuntimeException;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.Task;
import com.ixravio.management.util.concurrency.spi.IScheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicTask implements Task {

   private static final Logger logger = ManagementLogger.getLogger( "com.ixravio.management.util.concurrency.spi.standard" );

   protected final Runnable runnable;
   protected final long interval;
   protected final boolean fixedRate;
   protected final IScheduler scheduler;
   protected long nextExecution;
   protected boolean isRunning;
   protected boolean cancelled;
   protected Object scheduleToken;


   public BasicTask( IScheduler scheduler, Runnable runnable,
                     long interval, long initialDelay, boolean fixedRate ){
      this.scheduler = scheduler;
      this.runnable = runnable;
      this.interval = interval;
      this.fixedRate = fixedRate;
      // For example, created at time T with initialDelay 500, the first run is scheduled for
      // T+500.
      nextExecution = System.currentTimeMillis()+initialDelay;
      scheduleExecution( nextExecution );
   }

   public void  cancel(boolean wait){
      synchronized( this ){
         cancelled = true;
         cancelExecution();
         // Waits only while a run is in progress, rechecking after each wakeup; the interruption
         // is rethrown unchecked.
         while( wait && isRunning ){
            try {
               wait();
            } catch (InterruptedException ex) {
               throw new InterruptedRuntimeException("Interrupted while stopping task",ex);
            }
         }
      }
   }

   public long getInterval() { return interval; }

   public Runnable getTask() { return runnable; }

   public boolean isFixedRate() { return fixedRate; }

   protected final void scheduleExecution( long startAt ){
      scheduleToken = scheduler.addJob( new Runnable() {
         public void run(){ execute(); }
      }, startAt );
   }

   protected void cancelExecution(){
      // The job is removed only if it has not started; a run already under way sees cancelled
      // afterwards and does not reschedule.
      scheduler.removeJobIfNotRunning( scheduleToken );
   }

   protected void execute(){
      synchronized( this ){
         // Checked under the lock, so a cancel that lands before the run starts stops the runnable
         // from running at all.
         if( cancelled ) return;
         isRunning = true;
         notifyAll();
      }
      // Runs outside the lock, so cancel can mark the task and waiters can block while it
      // executes.
      try{ runnable.run(); }
      catch( Throwable t ){
         logger.logp( Level.WARNING, "BasicTask", "execute",
                      "Error executing task "+runnable, t );
      }
      synchronized( this ){
         isRunning = false;
         if( cancelled ){
            notifyAll();
            return;
         }
         // else
         if( fixedRate ){
            // Fixed rate: planned at 1000 with interval 200, the next run is at 1200 however long
            // this run took.
            nextExecution += interval;
         }
         else {
            // Fixed delay: the interval counts from when this run finished.
            nextExecution = System.currentTimeMillis()+interval;
         }
         scheduleExecution( nextExecution );
         notifyAll();
      }
   }
 
}
