package com.ixravio.management.util.concurrency.spi;

/**
 * Scheduler interface with additional methods for removing jobs
 * using a timeout.
 */
public interface IInterruptibleScheduler extends IScheduler {

   /**
    * Removes a job from the scheduler, using the given timeout.
    *
    * @param job the handle returned by {@link #addJob(java.lang.Runnable, long)}
    * @param timeout the timeout in milliseconds.
    * @return true if the job was found and removed, false if it wasn't
    *
    * @see #addJob(java.lang.Runnable, long)
    */
   boolean removeJob(Object job, long timeout);

   /**
    * Removes a job from the scheduler, using the given timeout and
    * loop interval.
    *
    * @param job the handle returned by {@link #addJob(java.lang.Runnable, long)}
    * @param timeout the timeout in milliseconds.
    * @param loopInterval the interval in milliseconds between checks.
    * @return a status code for the removal
    *
    * @see #addJob(java.lang.Runnable, long)
    */
   int removeJob(Object job, long timeout, long loopInterval);
}
