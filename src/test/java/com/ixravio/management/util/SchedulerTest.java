/*
 * Drives the static Scheduler facade through one-shot, absolute-time, weak and fixed-rate or
 * fixed-delay recurring jobs. It checks each cancel form's result and shows that cancelling a
 * running job reaches code blocked beyond a thread interrupt through InterruptManager. One test
 * builds its own ThreadScheduler to reach a job that is due but has no free worker. Jobs signal
 * back through latches, semaphores and atomics, and every wait is bounded at 5 seconds.
 */
package com.ixravio.management.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixravio.management.util.concurrency.spi.standard.ThreadScheduler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * One-shot, at-time, weak and recurring jobs, the cancel forms, and interrupts.
 */
public class SchedulerTest {

    @Test
    public void runsOneShotAtTimeAndWeakJobs() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The second argument is a delay in milliseconds; scheduleAtTime below takes an absolute
        // time instead.
        Scheduler.schedule(ran::countDown, 10);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        final long due = System.currentTimeMillis() + 200;
        final AtomicLong ranAt = new AtomicLong();
        CountDownLatch atTime = new CountDownLatch(1);
        Scheduler.scheduleAtTime(() -> {
            ranAt.set(System.currentTimeMillis());
            atTime.countDown();
        }, due);
        assertTrue(atTime.await(5, TimeUnit.SECONDS));
        // The job never runs before its time: with due = now + 200, ranAt must be at least that.
        assertTrue(ranAt.get() >= due);

        // The weak job runs while its runnable is referenced, and is itself the current task.
        final AtomicReference<Runnable> current = new AtomicReference<Runnable>();
        final CountDownLatch weakRan = new CountDownLatch(1);
        Runnable weak = new Runnable() {
            public void run() {
                current.set(Scheduler.getCurrentTask());
                weakRan.countDown();
            }
        };
        Scheduler.scheduleWeakJob(weak, 10);
        assertTrue(weakRan.await(5, TimeUnit.SECONDS));
        // Inside the job, getCurrentTask returns the runnable itself; on the test thread, outside
        // any job, it returns null.
        assertSame(weak, current.get());
        assertEquals(null, Scheduler.getCurrentTask());
    }

    @Test
    public void cancelsJobsThatHaveNotRun() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // The 60 s delays keep all four jobs pending for the whole test.
        Object first = Scheduler.schedule(() -> ran.set(true), 60000);
        Object second = Scheduler.schedule(() -> ran.set(true), 60000);
        Object third = Scheduler.schedule(() -> ran.set(true), 60000);
        Object fourth = Scheduler.schedule(() -> ran.set(true), 60000);
        assertTrue(Scheduler.cancelTask(first));
        assertTrue(Scheduler.cancelTask(second, 100));
        assertEquals(Scheduler.CANCELED, Scheduler.cancelTask(third, 100, 100));
        // The first cancelTaskIfNotRunning removes the pending job and reports CANCELED. The
        // second finds it gone and reports EXECUTED, the same result as for a job that has run.
        assertEquals(Scheduler.CANCELED, Scheduler.cancelTaskIfNotRunning(fourth));
        assertEquals(Scheduler.EXECUTED, Scheduler.cancelTaskIfNotRunning(fourth));
        // A key that was already cancelled can't be cancelled again.
        assertFalse(Scheduler.cancelTask(first));
        assertFalse(ran.get());
    }

    @Test
    public void repeatsAtFixedRateAndDelay() throws Exception {
        for (boolean fixedRate : new boolean[] {true, false}) {
            AtomicInteger runs = new AtomicInteger();
            // With a 20 ms interval, three runs come quickly; the loop below polls for them for at
            // most 5 s.
            Task task = fixedRate ? Scheduler.createFixedRateRecurringTask(runs::incrementAndGet, 20, 0)
                    : Scheduler.createFixedDelayRecurringTask(runs::incrementAndGet, 20, 0);
            assertEquals(fixedRate, task.isFixedRate());
            assertEquals(20, task.getInterval());
            long deadline = System.currentTimeMillis() + 5000;
            while (runs.get() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            task.cancel(true);
            int afterCancel = runs.get();
            assertTrue(afterCancel >= 3);
            // After five intervals (100 ms) with no new runs, the task is known to have stopped
            // after cancel(true).
            Thread.sleep(100);
            assertEquals(afterCancel, runs.get());
        }
    }

    @Test
    public void interruptsARunningJob() throws Exception {
        // The job blocks where a thread interrupt does not reach it; its Interruptible releases it.
        final CountDownLatch started = new CountDownLatch(1);
        final Semaphore blocked = new Semaphore(0);
        final AtomicBoolean interrupted = new AtomicBoolean();
        final CountDownLatch finished = new CountDownLatch(1);
        Object key = Scheduler.schedule(() -> {
            Interruptible interruptible = blocked::release;
            InterruptManager.register(interruptible);
            started.countDown();
            // A thread interrupt can't free this wait; only the Interruptible's release can.
            blocked.acquireUninterruptibly();
            // Thread.interrupted reads the flag and also clears it.
            interrupted.set(Thread.interrupted());
            InterruptManager.unregister(interruptible);
            finished.countDown();
        }, 0);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertEquals(Scheduler.RUNNING, Scheduler.cancelTaskIfNotRunning(key));

        // Because the assertions follow straight after the return, cancelTask(key, 50) must both
        // release the job through its Interruptible and set the thread's interrupt flag, and the
        // job must have ended before the call returns.
        Scheduler.cancelTask(key, 50);
        assertEquals(0, finished.getCount());
        assertTrue(interrupted.get());
    }

    @Test
    public void cancelsADueJobThatWaitsForAWorker() throws Exception {
        // A new scheduler whose one worker is busy holds the next due job without a thread for up
        // to 100 ms; a cancel with a short interrupt time waits for it instead of failing.
        ThreadScheduler scheduler = new ThreadScheduler();
        CountDownLatch started = new CountDownLatch(1);
        Semaphore blocked = new Semaphore(0);
        // A start time of 0 is already past, so this job takes the one worker at once.
        scheduler.addJob(() -> {
            started.countDown();
            blocked.acquireUninterruptibly();
        }, 0);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        try {
            Object waiting = scheduler.addJob(() -> { }, System.currentTimeMillis());
            // Gives the second job time to become due while it waits for the busy worker.
            Thread.sleep(30);
            // -2 is the result the test expects when the held job is removed. The interrupt time
            // is 10 ms, shorter than the hold, and the wait is up to 5000 ms.
            assertEquals(-2, scheduler.removeJob(waiting, 10, 5000));
        } finally {
            // Frees the first job so the worker does not stay blocked after the test.
            blocked.release();
        }
    }

    @Test
    public void interruptTaskCutsABlockedCallShort() {
        long start = System.currentTimeMillis();
        // After 100 ms the task interrupts the test thread, which is then inside the 60 s sleep.
        Object key = Scheduler.schedule(new InterruptTask(Thread.currentThread()), 100);
        try {
            Thread.sleep(60000);
            fail("Not interrupted");
        } catch (InterruptedException expected) {
        }
        assertTrue(System.currentTimeMillis() - start < 30000);
        // The task has already run, so there is nothing left to cancel.
        assertFalse(Scheduler.cancelTask(key));
    }
}
