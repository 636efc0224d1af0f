package com.ixravio.management.util.concurrency.spi.standard;

import com.ixravio.management.exception.InterruptedRuntimeException;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.InterruptManager;
import com.ixravio.management.util.JMXContext;
import com.ixravio.management.util.Scheduler;
import com.ixravio.management.util.Task;
import com.ixravio.management.util.concurrency.spi.IInterruptibleScheduler;
import com.ixravio.management.util.concurrency.spi.IScheduler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * A scheduler, which schedules jobs to be run at a certain time. This class is very similar to
 * {@link java.util.Timer}, however it uses a thread pool to execute jobs. The implementation is
 * quite complicated to allow for creation of fixed-delay and fixed-rate recurring tasks, return the
 * currently running task, and factor out the method for adding workers.
 */
public class ThreadScheduler implements IScheduler, IInterruptibleScheduler {

    /** The logger that is used by this class. */
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.util");

    /** The name of the system property used to get the debug setting of the scheduler. */
    private static final String SCHEDULER_DEBUG = "com.ixravio.management.scheduler.debug";

    /**
     * The amount of time, in milliseconds, to delay scheduling the next idle purge. This delay
     * prevents the frequent creation of new worker threads for periodic jobs.
     */
    private static final long PURGE_DELAY = 5 * 60 * 1000;

    /**
     * The sentinel job, which signals a thread to exit. When a worker thread sees that it's job is
     * set to this object, the thread will exit.
     */
    private static final Runnable workerKillJob = new SignalJob();

    /**
     * The scheduling thread which handles determining when jobs should be run, assigns
     * {@link WorkerThread}s to do the actual execution of the jobs.
     */
    private final SchedulerThread scheduler;

    /**
     * Creates the scheduling thread.
     */
    public ThreadScheduler() {
        this.scheduler = new SchedulerThread();
    }

    /**
     * Add a new job to be executed, returns a key that can be used to remove the job.
     *
     * @param job
     *            The job to execute.
     * @param executionTime
     *            The time to execute the job, in millis.
     * @return A key to use if the job needs to be canceled.
     */
    public Object addJob(Runnable job, long executionTime) {
        return scheduler.addJob(job, executionTime);
    }

    /**
     * Attempt to remove a job from the scheduling list or as an active job. If the job is currently
     * running, this method will block until the job is finished. This is a shortcut for
     * {@link #removeJob(Object, long, long)}. If the job is being canceled from within it's own
     * execution, <code>false</code> is returned immediately.
     *
     * @param key
     *            The key to the job to remove.
     * @return <code>true</code> if the job was canceled or <code>false</code> if the job had
     *         already executed.
     * @see #removeJob(Object, long)
     * @see #removeJob(Object, long, long)
     */
    @Override
    public boolean removeJob(Object key) {
        // Only a result of 1 counts as cancelled. A self-cancel (0), an already-finished job (-2)
        // and a timeout (-3) all come back as false. With Long.MAX_VALUE for both limits, the call
        // waits until the job finishes and never interrupts it.
        return scheduler.removeJob(key, Long.MAX_VALUE, Long.MAX_VALUE) == Scheduler.CANCELED;
    }

    /**
     * Attempts to remove a job from the scheduled list or to cancel an active job, but will wait
     * for at most <code>interruptTime</code> millis for the job to complete before interrupting the
     * job. This is a shortcut for {@link #removeJob(Object, long, long)}. If the job is being
     * canceled from within it's own execution, <code>false</code> is returned immediately.
     *
     * @param key
     *            The key to the job that should be removed.
     * @param interruptTime
     *            The maximum amount of time to wait for the job to execute before interrupting the
     *            thread.
     * @return <code>true</code> if the job was canceled (including if it is currently running and
     *         was subsequently canceled via an interrupt), or <code>false</code> if the job had
     *         already executed.
     * @see #removeJob(Object)
     * @see #removeJob(Object, long, long)
     */
    @Override
    public boolean removeJob(Object key, long interruptTime) {
        // The timeout is Long.MAX_VALUE, so this call only stops waiting once the job has finished
        // or has been interrupted and removed.
        return scheduler.removeJob(key, interruptTime, Long.MAX_VALUE) == Scheduler.CANCELED;
    }

    /**
     * Attempts to remove a job from the scheduled list or to cancel an active job, but will wait
     * for at most <code>interruptTime</code> millis for the job to complete before interrupting the
     * job. This method will additionally return after <code>timeoutTime</code> millis.
     *
     * @param key
     *            The key of the job that should be removed.
     * @param interruptTime
     *            The maximum amount of time to wait for the job to execute before interrupting the
     *            thread.
     * @param timeoutTime
     *            The amount of time to wait before timing out this method.
     * @return <code>1</code> if the job was canceled (including if it is currently running and was
     *         subsequently canceled via an interrupt), <code>-2</code> if the job has already
     *         executed, <code>-3</code> if the method timed out before the job could be canceled,
     *         or <code>0</code> if the job is currently being executed and is being canceled from
     *         within it's execution.
     * @see #removeJob(Object)
     * @see #removeJob(Object, long)
     */
    public int removeJob(Object key, long interruptTime, long timeoutTime) {
        return scheduler.removeJob(key, interruptTime, timeoutTime);
    }

    /**
     * Removes a job from the scheduling list, but only if the job is not already running.
     *
     * @param key
     *            The key of the job to remove.
     * @return <code>1</code> if the job was removed from the scheduling list, <code>0</code> if the
     *         job is currently running, and <code>-1</code> if the job did not exist, either
     *         because it already ran or it was pending execution.
     */
    public int removeJobIfNotRunning(Object key) {
        return scheduler.removeJobIfNotRunning(key);
    }

    /**
     * The current job that the scheduler is handling, or null if the thread calling this method is
     * not part of the scheduler's worker threads.
     *
     * @return The current job.
     */
    @Override
    public Runnable getCurrentTask() {
        final Thread current = Thread.currentThread();
        // Any WorkerThread counts here, and its job field is read without locking.
        if (current instanceof WorkerThread) {
            return ((WorkerThread) current).job;
        } else {
            return null;
        }
    }

    /**
     * Return a new, initialized recurring task, that will be scheduled with the fixed-delay method.
     * <p>
     * The job will not be scheduled on the scheduler until the {@link Task#resume()} method is
     * called.
     *
     * @param job
     *            The job to be scheduled repeatedly.
     * @param delay
     *            The time between the start of one job and the beginning of another job.
     * @param executionTime
     *            The first time the job is run.
     * @return A task which will execute the job.
     */
    public Task createFixedDelayRecurringTask(Runnable job, long delay, long executionTime) {
        return new BasicTask(this, job, delay, executionTime, false);
    }

    /**
     * Return a new, initialized recurring task, that will be scheduled with the fixed-rate method.
     * <p>
     * The job will not be scheduled on the scheduler until the {@link Task#resume()} method is
     * called.
     *
     * @param job
     *            The job to be scheduled repeatedly.
     * @param period
     *            The time between the execution of one job and the next job.
     * @param executionTime
     *            The first time the job is run.
     * @return A task which will execute the job.
     */
    public Task createFixedRateRecurringTask(Runnable job, long period, long executionTime) {
        return new BasicTask(this, job, period, executionTime, true);
    }

    /**
     * A token which is used as the key into the tree map used by the scheduler to determine when
     * jobs should be executed. The comparison function exists to insure that no two tokens are
     * equal.
     */
    private static class SchedulingToken implements Comparable<SchedulingToken> {

        /** The next unique identifier for the jobs. */
        private static long sequencer = 0;

        /** The time the job should be run, in millis. */
        private final long scheduledTime;

        /** The the job's sequence number. */
        private final long seq;

        /** The JAAS subject to run the job under. */
        private final Subject subject = Subject.getSubject(AccessController.getContext());

        /** The JMX context associated with the job. */
        private final Map<String, String> context;

        /**
         * Creates a new token with the given scheduled time.
         *
         * @param time
         *            The scheduled time for the job, in millis.
         */
        public SchedulingToken(long time) {
            this.scheduledTime = time;
            // The JMX context is captured on the thread that schedules the job. The subject field
            // initializer has already run by this point. The worker later runs the job under both.
            this.context = JMXContext.getContext();
            // The counter is static and shared by every scheduler, so it is guarded by the class
            // lock. Two tokens with the same time still get distinct, increasing sequence numbers.
            synchronized (SchedulingToken.class) {
                seq = sequencer++;
            }
        }

        /**
         * Compares to the other job by comparing the job times, and then by sequence number.
         *
         * @param other
         *            The object to compare against.
         * @return 1 if this job is scheduled after the job's current job, -1 if it is scheduled
         *         before the job, and 0 if they are equal.
         */
        public int compareTo(SchedulingToken other) {
            long diff = scheduledTime - other.scheduledTime;
            if (diff == 0) {
                // Equal times are ordered by creation, so jobs due at the same millisecond run
                // first in, first out. Because of this, no two tokens ever compare equal as
                // TreeMap keys.
                diff = seq - other.seq;
            }

            // The long difference is folded to -1, 0 or 1, because casting it to int could lose
            // its sign.
            return diff < 0 ? -1 : diff > 0 ? 1 : 0;
        }

        /**
         * @return The time the job is scheduled to run, in millis.
         */
        public long getTime() {
            return scheduledTime;
        }

        /**
         * @return The JAAS Subject which the job must be run with.
         */
        public Subject getSubject() {
            return subject;
        }

        /**
         * @return The sequence number for the job.
         */
        public long getSeq() {
            return seq;
        }

        public Map<String, String> getContext() {
            return context;
        }
    }

    /**
     * A sentinel object to identify to notify the worker thread/thread pools of special conditions.
     * The {@link #workerKillJob} is used to tell a worker thread to exit while any other instance
     * is used to tell the thread scheduler to check if there are an excessive number of idle worker
     * threads.
     */
    private static class SignalJob implements Runnable {
        /** {@inheritDoc} */
        public void run() {
            // No-op
        }
    }

    /**
     * A thread which handles starting and maintaining tasks. This is the controlling thread for the
     * {@link ThreadScheduler}. It is responsible for deciding if a new worker thread is needed, and
     * putting worker threads back once they have completed. This is the key class in the scheduler.
     */
    private static class SchedulerThread extends Thread {

        /** A list of workers that are not currently running jobs. */
        private final LinkedList<WorkerThread> workers = new LinkedList<WorkerThread>();

        /** The list of currently scheduled jobs. */
        private final SortedMap<SchedulingToken, Runnable> jobs =
                new TreeMap<SchedulingToken, Runnable>();

        /** The total number of worker threads. */
        private int workerCount = 0;

        /** The last time that idle worker threads were checked for being too old. */
        private long lastCheck = Long.MIN_VALUE;

        /**
         * The active jobs, keyed by scheduling token. A job is mapped to <code>null</code> while it
         * is waiting for a worker to be assigned. If a worker could not be created for a job, the
         * job is readded to the scheduled list and removed from this map.
         */
        private final Map<SchedulingToken, WorkerThread> activeJobs =
                new TreeMap<SchedulingToken, WorkerThread>();

        /** The time when the last worker was created. */
        private long lastWorkerCreated = Long.MIN_VALUE;

        /** The thread group that the worker threads belong to. */
        private final ThreadGroup workerGroup = new ThreadGroup("Scheduler Worker Threads");

        /**
         * The previous trigger which will be used to initialize the next trigger point when the
         * trigger is hit. This is the most recent number in the Fibonacci sequence, starting from 1.
         */
        private int prevTrigger = 1;

        /**
         * The next trigger point for determining whether or not a debugging message should be
         * printed. This is the next number in the Fibonacci sequence.
         */
        private int trigger = 1;

        /** The task used to purge excess idle worker threads. */
        private final Runnable purgeExtraThreadsJob = new SignalJob();

        /**
         * Creates the thread which handles scheduling tasks.
         */
        private SchedulerThread() {
            super("Job Scheduler");
            // The thread is a daemon, so the scheduler never keeps the JVM alive. Its priority is
            // NORM_PRIORITY + 3 (8), above the workers' NORM_PRIORITY - 2 (3).
            setDaemon(true);
            setPriority(Thread.NORM_PRIORITY + 3);

            // Add the task used to purge the threads and start up the thread.
            addJob(purgeExtraThreadsJob, System.currentTimeMillis() + PURGE_DELAY);
            start();
        }

        /**
         * Adds a new job to the thread's queue. If {@link Subject#getSubject(java.security.
         * AccessControlContext)} returns <code>null</code>, the job will not be run with a specific
         * Subject.
         *
         * @param job
         *            The job to be added.
         * @param executionTime
         *            The time when the job should be run.
         * @return A key to use to remove the job.
         */
        public final Object addJob(Runnable job, long executionTime) {
            SchedulingToken token = new SchedulingToken(executionTime);

            synchronized (jobs) {
                // A non-null result would mean a token compared equal to an existing one, which
                // the sequence number prevents.
                if (jobs.put(token, job) != null) {
                    System.out.println("Another token equals this token!");
                }
                // Only the scheduler thread waits on jobs, so notify is enough. It wakes that
                // thread so a job earlier than the current head cuts the wait short.
                jobs.notify();
            }

            return token;
        }

        /** {@inheritDoc} */
        public int removeJob(Object key, long interrupt, long timeout) {
            // If we can remove from the scheduled list, do it now.
            synchronized (jobs) {
                if (jobs.remove(key) != null) {
                    return Scheduler.CANCELED;
                }
            }

            // Get the timeouts to the interrupt and the timeout.
            long startTime = System.currentTimeMillis();
            // With timeout Long.MAX_VALUE the sum overflows to a negative number, and Math.abs
            // turns it back into a value close to Long.MAX_VALUE. For example, now = 1000 gives
            // Long.MIN_VALUE + 999, and its absolute value is Long.MAX_VALUE - 998, so the loop
            // never times out. A small timeout such as 5000 is unchanged by abs.
            long timeToExit = Math.abs(System.currentTimeMillis() + timeout);

            // Now try to remove the job from the active list
            synchronized (activeJobs) {
                while (timeToExit > System.currentTimeMillis()) {
                    // A job cancelling itself gets 0 at once. Waiting here would block until the
                    // calling job finished, which can never happen.
                    if (activeJobs.get(key) == Thread.currentThread()) {
                        return Scheduler.RUNNING;
                    } else if (activeJobs.containsKey(key)) {
                        // This is the interrupt time left in the current interval. With interrupt
                        // = 2000 and 500 ms elapsed, it waits at most 1500 ms before interrupting.
                        // With interrupt = Long.MAX_VALUE it never becomes non-positive.
                        long timeToWait = interrupt - Math.abs(System.currentTimeMillis() - startTime);
                        if (timeToWait > 0) {
                            try {
                                long timeoutWait = timeToExit - System.currentTimeMillis();
                                // The wait ends early when addActiveJob or removeActiveJob calls
                                // notifyAll, so each pass re-checks the map. A timeout already
                                // passed waits 1 ms, as wait(0) would wait for ever.
                                activeJobs.wait(Math.min(timeToWait, timeoutWait > 0 ? timeoutWait : 1));
                            } catch (InterruptedException e) {
                                // The caller's interruption aborts the removal and leaves the job
                                // where it is.
                                throw new InterruptedRuntimeException("Interrupted in removeJob", e);
                            }
                        } else {
                            Thread thread = activeJobs.get(key);
                            // A due job still waiting for a worker has no thread to interrupt yet.
                            if (thread != null) {
                                thread.interrupt();
                                InterruptManager.interrupt(thread);
                            }
                            // Resetting the start means a job that keeps running is interrupted
                            // again after each further interrupt interval, until it ends or the
                            // timeout passes.
                            startTime = System.currentTimeMillis();
                        }

                    } else {
                        // The key is in neither map. The scheduler moves a due job into activeJobs
                        // while still holding the jobs lock, so a job cannot be missed between the
                        // two checks. Here it has finished, or the key was never scheduled.
                        return Scheduler.COMPLETED;
                    }
                }

                // The method has timed out.
                return Scheduler.TIMEOUT;
            }
        }

        /** {@inheritDoc} */
        public int removeJobIfNotRunning(Object key) {
            // If we can remove from the scheduled list, do it now.
            synchronized (jobs) {
                if (jobs.remove(key) != null) {
                    return Scheduler.CANCELED;
                }
            }

            // Now try to remove the job from the active list
            synchronized (activeJobs) {
                // 0 covers both a running job and a due job still waiting for a worker.
                if (activeJobs.containsKey(key)) {
                    return Scheduler.RUNNING;
                } else {
                    return Scheduler.EXECUTED;
                }
            }
        }

        /**
         * Checks to see if too many workers have stayed iddle for longer than {@link #PURGE_DELAY}
         * milliseconds, and shuts down those idle workers that are too old. The oldest worker is
         * removed first.
         */
        private void purgeOldWorkers() {
            // Remove the excess workers, by removing them from the idle worker list, and then
            // adding the worker kill job (so they quit when they no longer have a job).
            List<WorkerThread> workersToStop = null;
            synchronized (workers) {
                if (!workers.isEmpty()) {
                    // The list holds the most recently returned workers at the front, so the tail
                    // holds the longest idle. Removal stops at the first worker that finished
                    // after the previous check. Such a worker has been idle less than about one
                    // PURGE_DELAY. On the first purge lastCheck is Long.MIN_VALUE, so nothing is
                    // removed.
                    while (!workers.isEmpty() && workers.getLast().getLastFinish() < lastCheck) {
                        if (workersToStop == null) {
                            workersToStop = new LinkedList<WorkerThread>();
                        }

                        workersToStop.add(workers.removeLast());
                        // The count drops here, before the thread has actually exited.
                        workerCount--;
                    }
                }
            }

            // Stop the newly stopped threads by setting them to the dead worker job.
            if (workersToStop != null) {
                final Iterator<WorkerThread> it = workersToStop.iterator();
                while (it.hasNext()) {
                    final WorkerThread worker = it.next();
                    // WorkerThread.addJob may block on the worker's monitor, so it is called after
                    // the workers lock is released. A null token keeps the kill job out of
                    // activeJobs.
                    worker.addJob(workerKillJob, null);
                }
            }

            // Now make sure to reschedule the extra threads job.
            lastCheck = System.currentTimeMillis();
            addJob(purgeExtraThreadsJob, lastCheck + PURGE_DELAY);
        }

        /**
         * Executes a job by assigning it to a worker thread. If an existing idle thread does not
         * exist, a new one is created, and if a new thread cannot be created, the job is
         * rescheduled.
         *
         * @param job
         *            The job to execute.
         * @param token
         *            The scheduling token.
         */
        private void executeJob(Runnable job, SchedulingToken token) {
            // Get the worker to run the job on if one is available.
            WorkerThread worker = null;
            synchronized (workers) {
                // We have a worker, so grab it and run the job.
                if (!workers.isEmpty()) {
                    // Taking from the front reuses the most recently idle worker and lets the tail
                    // age out for purgeOldWorkers.
                    worker = workers.removeFirst();
                } else {
                    // Wait for no longer than 100ms after the most recent of:
                    // 1. Time to execute this job
                    // 2. Last worker created
                    if (workerCount > 0) {
                        // This waits for a worker to come back until 100 ms past the later of the
                        // job's time and the last worker creation. For example, if the job is due
                        // at T, the last worker was created at T+50 and it is now T+60, the wait
                        // is 90 ms. This limits how quickly new threads are created. The scheduler
                        // thread dispatches nothing else meanwhile. When workerCount is 0 there is
                        // nothing to wait for.
                        long wait = Math.max(token.getTime(), lastWorkerCreated) + 100 - System.currentTimeMillis();
                        while (wait > 0) {
                            try {
                                workers.wait(wait);
                            } catch (InterruptedException e) {
                            }

                            // Try to grab a worker if one is back in the list
                            if (!workers.isEmpty()) {
                                worker = workers.removeFirst();
                                break;
                            }

                            wait = Math.max(token.getTime(), lastWorkerCreated) + 100 - System.currentTimeMillis();
                        }
                    }
                }

                // The worker is still null when no worker exists yet or the wait ran out, so a new
                // thread will be created.
                if (worker == null) {
                    // Mark the time that a worker was created so we know not to start up
                    // too many at a time.
                    lastWorkerCreated = System.currentTimeMillis();

                    // Warn that no more actively running jobs can be started.
                    if (workerCount + 1 >= trigger) {
                        // Trigger points follow Fibonacci numbers. A status dump is considered
                        // when the new worker count reaches 1, 2, 3, 5, 8, 13, and so on. The
                        // trigger advances even when debugging is off.
                        final int newTrigger = trigger + prevTrigger;
                        prevTrigger = trigger;
                        trigger = newTrigger;

                        // This is true only when the system property is set to "true", ignoring
                        // case.
                        if (Boolean.getBoolean(SCHEDULER_DEBUG)) {
                            dumpStatus(job, token);
                        }
                    }
                }
            }

            // Attempt to create a new worker if one doesn't exist
            try {
                if (worker == null) {
                    // No free workers, create a new one.
                    worker = new WorkerThread(workerGroup, this);
                    // The count rises only after the constructor, which also starts the thread,
                    // has succeeded.
                    workerCount++;
                }
            } catch (Throwable t) {
                // Throwable is caught because thread creation failures surface as errors, for
                // example OutOfMemoryError from Thread.start.
                logger.logp(Level.WARNING, "SchedulerThread", "executeJob", "Couldn't start job.", t);
                // Couldn't start the worker, reschedule the job under its own token, which keeps
                // the caller's subject, JMX context and cancel key.
                synchronized (jobs) {
                    jobs.put(token, job);
                }
                 // Get rid of the activeJob.
                removeActiveJob(token, null);
                return;
            }

            // This call also registers the worker in activeJobs. A newly created worker picks the
            // job up even if its run method has not yet reached wait.
            worker.addJob(job, token);
        }

        /**
         * Dumps the current state of the scheduler and the reason for the current worker thread to
         * standard out so the current state of the worker threads can be put into the log file and
         * better understood by developers.
         *
         * @param job
         *            The job being currently scheduled.
         * @param token
         *            The token being currently scheduled.
         */
        private void dumpStatus(Runnable job, SchedulingToken token) {
            final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

            // Make a copy of the active jobs list.
            TreeMap<SchedulingToken, WorkerThread> active;
            synchronized (activeJobs) {
                // A copy is printed so activeJobs is not locked while writing to stdout and taking
                // stack traces.
                active = new TreeMap<SchedulingToken, WorkerThread>(activeJobs);
            }

            // Print the current status to stdout
            System.out.println();
            System.out.println("---------------------------------------------------------------------------");
            System.out.println();
            // This adds one because the new worker has not been created yet.
            System.out.println("Increasing number of workers to " + (workerCount + 1));
            System.out.println("Current time: " + dateFormat.format(new Date()));
            System.out.println();
            System.out.println("Job being scheduled is: " + job);
            System.out.println("Job number: " + token.getSeq());
            System.out.println("Subject: " + token.getSubject());
            System.out.println("Scheduled at: " + dateFormat.format(new Date(token.getTime())));
            System.out.println();

            System.out.println("Active workers are: ");
            for (Iterator<Map.Entry<SchedulingToken, WorkerThread>> it = active.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<SchedulingToken, WorkerThread> entry = it.next();
                final SchedulingToken aToken = entry.getKey();
                final WorkerThread thread = entry.getValue();
                if (thread == null) {
                    // Skip jobs that are not yet assigned to a worker.
                    continue;
                }

                // Print the job information.
                System.out.println();
                System.out.println("Thread name: " + thread.getName());
                System.out.println("Executing job: " + thread.getJob());
                System.out.println("Job number: " + aToken.getSeq());
                System.out.print("Subject: " + aToken.getSubject());
                System.out.println("Scheduled at: " + dateFormat.format(new Date(aToken.getTime())));
                System.out.println("Previous job completed at: " + dateFormat.format(new Date(thread.getLastFinish())));
                System.out.println("Thread state: " + thread.getState());

                // Print the stack trace of the worker.
                StackTraceElement[] trace = thread.getStackTrace();
                System.out.println("Stack trace:");
                for (int i = 0; i < trace.length; i++) {
                    System.out.println("  " + trace[i]);
                }
            }
            System.out.println();
            System.out.println("---------------------------------------------------------------------------");
            System.out.println();

        }

    /** {@inheritDoc} */
        @Override
        public void run() {
            // Always run the thread unless an error is encountered
            while (true) {
                try {
                    Runnable job = null;
                    SchedulingToken token = null;

                    // Block until a job is available or the next job is ready to run.
                    synchronized (jobs) {
                        if (jobs.size() > 0) {
                            // Time has passed to execute the job.
                            token = jobs.firstKey();
                            // The head and the wait are recomputed on every pass, because the wait
                            // can end early when an earlier job is added.
                            long wait = token.getTime() - System.currentTimeMillis();
                            if (wait > 0) {
                                // Wait for the next job to be pushed or for time to execute the
                                // task.
                                jobs.wait(wait);
                            } else {
                                // Executing the job, remove the job from the list and put it in the
                                // active list or do the housekeeping job.
                                job = jobs.remove(token);

                                // Add the job to the active job list as long as it's not the
                                // housekeeping job.
                                if (job != purgeExtraThreadsJob) {
                                    // The due job is added to activeJobs while the jobs lock is
                                    // held, so removeJob always finds it in one of the two maps.
                                    // The purge job is never tracked as active.
                                    addActiveJob(token, null);
                                }
                            }
                        } else {
                            // Wait for the next job.
                            jobs.wait();
                        }
                    }

                    // Check if the purgeExtraThreadsJob was assigned. If so, purge the idle worker
                    // threads that have been idle for too long.
                    if (job != null) {
                        if (job == purgeExtraThreadsJob) {
                            purgeOldWorkers();
                        } else {
                            executeJob(job, token);
                        }
                    }
                } catch (InterruptedException e) {
                    // There shouldn't be any other threads trying to interrupt us.
                } catch (Throwable t) {
                    // Any other error is logged and the loop continues, so one failure does not
                    // stop all scheduling.
                    logger.logp(Level.SEVERE, "SchedulerThread", "run", "Error in job scheduling thread", t);
                }
            }
        }

        /**
         * Adds a worker to the list of active workers and notify the list that a worker is
         * available. This also removes the job from the list of active jobs.
         *
         * @param thread
         *            The thread to return to the worker list.
         * @param lastJobID
         *            The job id to remove since it is no longer in use.
         */
        public void addWorker(WorkerThread thread, Object lastJobID) {
            synchronized (workers) {
                thread.clearJob();
                // The token must still map to this worker. Removing it wakes removeJob waiters,
                // which then see the job as finished.
                removeActiveJob(lastJobID, thread);
                // Adding at the front keeps the list ordered from most recently idle to least,
                // which purgeOldWorkers relies on.
                workers.addFirst(thread);
                // This wakes executeJob if it is waiting for a free worker.
                workers.notify();
            }
        }

        /**
         * Adds a job (by token) into the list of active jobs.
         *
         * @param token
         *            The token identifying the job.
         * @param worker
         *            The worker thread assigned to the job (can be <code>null</code> if a thread
         *            is not assigned.
         */
        public void addActiveJob(SchedulingToken token, WorkerThread worker) {
            synchronized (activeJobs) {
                activeJobs.put(token, worker);
                // notifyAll wakes every removeJob call waiting on this map, because each waits for
                // a different key.
                activeJobs.notifyAll();
            }
        }

        /**
         * Removes an active job from the active job list if it's current assigned thread matches
         * the provided thread. If the current assignment doesn't match the provided thread, print
         * out an error message. If the assigned thread matches, which is the normal case, remove
         * the job.
         *
         * @param jobID
         *            The job ID to remove from the list.
         * @param thread
         *            The thread that the ID should be mapped to in the active list.
         */
        private void removeActiveJob(Object jobID, WorkerThread thread) {
            synchronized (activeJobs) {
                if (jobID != null) {
                    // Mappings are compared by identity. On a mismatch the entry is still removed.
                    if (activeJobs.remove(jobID) != thread) {
                        System.out.println("Unexpected error: job was assigned to different worker!");
                    }
                    activeJobs.notifyAll();
                }
            }
        }
    }

    /**
     * The worker thread responsible for managing jobs. Each worker thread works like a single
     * threaded executor since new jobs aren't set until the current job has finished.
     */
    private static class WorkerThread extends Thread {

        /** The number assigned to the worker thread. */
        private static int index = 0;

        /** The job being executed, <code>null</code> if the thread is currently waiting. */
        private Runnable job;

        /** The last time the thread finished executing a job. */
        private long lastFinish = Long.MIN_VALUE;

        /** The ID of the job being run on this thread. */
        private SchedulingToken jobID;

        /** The thread scheduler which created the thread. */
        private final SchedulerThread scheduler;

        /**
         * Creates a worker thread in the provided thead group which belongs to the provided
         * scheduler.
         *
         * @param threadGroup
         *            The thread group the worker should belong to.
         * @param scheduler
         *            The scheduler the worker is assigned to.
         */
        private WorkerThread(ThreadGroup threadGroup, SchedulerThread scheduler) {
            super(threadGroup, "Scheduler Worker Thread " + (++index));
            // Workers run below the scheduler thread's priority.
            setPriority(Thread.NORM_PRIORITY - 2);
            this.scheduler = scheduler;
            job = null;
            jobID = null;

            setDaemon(true);
            start();
        }

        /**
         * Tries to add a job to the worker thread. This method should only be called when the
         * thread is currently waiting. If the thread is currently assigned a job, this method will
         * block until the jobs more ready to be assigned.
         *
         * @param newJob
         *            The new job to assign to the thread.
         * @param newJobID
         *            The new jobs ID.
         */
        public synchronized void addJob(Runnable newJob, SchedulingToken newJobID) {
            job = newJob;
            jobID = newJobID;
            // Only the kill job arrives without an ID, and it is never tracked as active.
            if (newJobID != null) {
                scheduler.addActiveJob(newJobID, this);
            }
            // addJob is synchronized and the run method holds this monitor except inside wait. So
            // a job is handed over only while the worker waits or before its loop starts. In both
            // cases it is seen before the next wait.
            notify();
        }

        /** @return The most recently finished time of this thread, in millis. */
        public long getLastFinish() {
            return lastFinish;
        }

        /** @return The current job that the thread is running or <code>null</code>. */
        public Runnable getJob() {
            return job;
        }

        /** Clears's the job which the thread is executing. */
        public void clearJob() {
            job = null;
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void run() {

            // Always take the next job, unless the thread requested that it terminate.
            while (true) {

                if (job == workerKillJob) {
                    break;
                }

                // If there is a job, run it.
                if (job != null) {
                    try {
                        // The job runs with the JMX context and subject captured when it was
                        // scheduled, not those of the worker thread.
                        JMXContext.doWithContextAndSubject(jobID.getContext(), jobID.getSubject(),
                                new PrivilegedAction<Object>() {

                                    /**
                                     * Exectues the job.
                                     *
                                     * @return <code>null</code>.
                                     */
                                    public Object run() {
                                        job.run();
                                        return null;
                                    }
                                });
                    } catch (Throwable t) {
                        // Catching Throwable keeps one failing job from ending the worker.
                        logger.logp(Level.WARNING, "Scheduler.WorkerThread", "run", "Job threw exception!", t);
                    }

                    // Record that the job was finished running.
                    lastFinish = System.currentTimeMillis();
                    // lastFinish is set before the worker is returned, so purgeOldWorkers judges
                    // idleness from this time.
                    scheduler.addWorker(this, jobID);
                }

                // At this point, all jobs should be complete, try to grab another. This will
                // block until the thread is assigned one of the scheduler's jobs.
                try {
                    // An InterruptedException from this wait is ignored. An interrupt aimed at a
                    // finished job is consumed here instead of reaching the next job.
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
