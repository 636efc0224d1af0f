/*
 * Scheduler contract: addJob returns a handle that the removal methods take, and recurring tasks
 * are built through the two factory methods.
 */
package com.ixravio.management.util.concurrency.spi;

import com.ixravio.management.util.Task;

/**
 * Basic interface that a scheduler must provide.
 */
public interface IScheduler {
   Object addJob(Runnable job,long nextRunTime);

   boolean removeJob(Object job);

   int removeJobIfNotRunning(Object job);

   Runnable getCurrentTask();

   Task createFixedRateRecurringTask(Runnable r, long p, long i);

   Task createFixedDelayRecurringTask(Runnable r, long p, long i);
}
