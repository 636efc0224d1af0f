package com.ixravio.management.util;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.concurrency.spi.IInterruptibleScheduler;
import com.ixravio.management.util.concurrency.spi.IScheduler;
import com.ixravio.management.util.concurrency.spi.standard.ThreadScheduler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler. acts as both a default scheduler and as a common API for scheduling shared among various implementations.
 */
public class Scheduler
{
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.util");
	
	private static final IScheduler scheduler;
	
	/**
	 * The scheduler is chosen once per class load. An IScheduler named in a META-INF/services file
	 * is used if it can be created. With no such entry, or on any failure creating it (which is
	 * logged), ThreadScheduler is used, so scheduler is never null.
	 */
	static
	{
		IScheduler schedulerImpl = null;
		
		try
		{
			Class<?> impl = ServiceLookup.lookup(IScheduler.class);
			// The class must implement IScheduler and have a public no-argument constructor.
			// Otherwise the resulting exception falls to the general catch below.
			schedulerImpl = (IScheduler) impl.newInstance();
		}
		catch (ServiceLookupException ignored)
		{
			schedulerImpl = new ThreadScheduler();
		}
		catch (Exception e)
		{
			logger.logp(Level.WARNING, "Scheduler", "static initializer", "Error creating scheduler", e);
			schedulerImpl = new ThreadScheduler();
		}
		
		scheduler = schedulerImpl;
	}
	
	
	/**
	 * Schedules a task to execute after a delay of <b>delay</b> milliseconds. The task will be executed once, but the executing
	 * thread will be guaranteed to not have any locks held. A <b>key</b> will be returned for the task which may be used in
	 * {@link #cancelTask(Object)} or {@link #cancelTaskIfNotRunning(Object)}.
	 * 
	 * @param task
	 *        The task to execute
	 * @param delay
	 *        The delay in ms from now in which to execute the task.
	 * @return A key representing the scheduled task.
	 */
	public static Object schedule(Runnable task, long delay)
	{
		// A negative delay becomes a time in the past, which scheduleAtTime raises to now.
		return scheduleAtTime(task, delay + System.currentTimeMillis());
	}
	
	
	/**
	 * Schedules a task to execute at a particular time. The task will be executed once, but the executing
	 * thread will be guaranteed not to have any locks held. A <b>key</b> will be returned for the task which may be used in
	 * {@link #cancelTask(Object)} or {@link #cancelTaskIfNotRunning(Object)}.
	 * 
	 * @param task
	 *        The task to execute
	 * @param time
	 *        The time to execute the task, represented by the number of milliseconds since 1970.
	 * @return A key representing the scheduled task.
	 */
	public static Object scheduleAtTime(Runnable task, long time)
	{
		// Past times are raised to now, so the underlying scheduler never receives a time earlier
		// than the call. A task asked for 10000 ms ago runs as soon as possible.
		time = Math.max(time, System.currentTimeMillis());
		
		return scheduler.addJob(task, time);
	}
	
	
	/**
	 * Schedules a weak job to execute after a particular delay. A weak job is only executed when the job itself is still reachable.
	 * The task will be executed once, but the executing
	 * thread will be guaranteed not to have any locks held. A <b>key</b> will be returned for the task which may be used in
	 * {@link #cancelTask(Object)} or {@link #cancelTaskIfNotRunning(Object)}.
	 * 
	 * @param task
	 *        The task to execute
	 * @param delay
	 *        The delay in ms from now in which to execute the task.
	 * @return A key representing the scheduled task.
	 */
	public static Object scheduleWeakJob(Runnable task, long delay)
	{
		// The same clamping as in schedule applies, through scheduleWeakJobAtTime.
		return scheduleWeakJobAtTime(task, delay + System.currentTimeMillis());
	}
	
	
	/**
	 * Schedules a weak job to execute at a particular time. A weak job is only executed when the job itself is still reachable.
	 * The task will be executed once, but the executing
	 * thread will be guaranteed not to have any locks held.
	 * A <b>key</b> will be returned for the task which may be used in
	 * {@link #cancelTask(Object)} or {@link #cancelTaskIfNotRunning(Object)}.
	 * 
	 * @param task
	 *        The task to execute
	 * @param time
	 *        The time to execute the task, represented by the number of milliseconds since 1970.
	 * @return A key representing the scheduled task.
	 */
	public static Object scheduleWeakJobAtTime(Runnable task, long time)
	{
		time = Math.max(time, System.currentTimeMillis());
		
		// The scheduler holds only the WeakJob wrapper, and the returned key refers to that
		// wrapper. The caller must keep its own strong reference to task; otherwise the task may
		// be collected and silently skipped.
		return scheduler.addJob(new WeakJob(task), time);
	}
	
	
	/**
	 * Cancels an already-scheduled task. If the task has already been executed or is executing then this will simply do nothing. If
	 * the task is currently executing, it will not be interrupted. This will avoid scheduling any further occurrences from repeated
	 * execution.
	 * 
	 * @param key
	 *        The key representing the task.
	 * @return True only if the key represents a job that was scheduled but not yet executed, and therefore this method did
	 *         prevent that execution.
	 */
	public static boolean cancelTask(Object key)
	{
		return scheduler.removeJob(key);
	}
	
	
	/**
	 * Cancels an already-scheduled task. If the task has already been executed or is executing then this will do nothing. If the task
	 * is currently executing, it will be interrupted, and this method will wait up to <b>interruptWait</b> ms for the task to
	 * complete if it is currently executing. This will avoid scheduling any further occurrences from repeated execution.
	 * 
	 * @param key
	 *        The key representing the task.
	 * @param interruptWait
	 *        The amount of time to wait after interrupting the task for the task to complete, if it is currently executing.
	 * @return True only if
	 *         <ol>
	 *         <li>The key represents a job that was scheduled but not yet executed, and therefore this method did prevent that
	 *         execution,
	 *         or
	 *         <li>The key represents a job that is already executing and the job did gracefully halt within the specified timeout
	 *         after being interrupted.
	 *         </ol>
	 */
	public static boolean cancelTask(Object key, long interruptWait)
	{
		// Schedulers without interrupt support fall back to a plain removal. interruptWait is then
		// ignored and a running task is not interrupted.
		if (scheduler instanceof IInterruptibleScheduler)
		{
			return ((IInterruptibleScheduler) scheduler).removeJob(key, interruptWait);
		}
		else
		{
			return scheduler.removeJob(key);
		}
	}
	
	
	
	/**
	 * Cancels an already-scheduled task. If the task has already been executed or is executing then this will do nothing. If the task
	 * is currently executing, it will be interrupted, and this method will wait up to <b>interruptWait</b> ms for the task to
	 * complete if it is currently executing. This will avoid scheduling any further occurrences from repeated execution.
	 * 
	 * @param key
	 *        The key representing the task.
	 * @param interruptWait
	 *        The amount of time to wait after interrupting the task for the task to complete, if it is currently executing.
	 * @param timeoutWait
	 *        The amount of time to block for the task if the scheduler does a weak removal. If the scheduler
	 *        does a weak removal this parameter provides a chance for the task to terminate gracefully.
	 * @return {@value #CANCELED} only if
	 *         <ol>
	 *         <li>The key represents a job that was scheduled but not yet executed, and therefore this method did prevent that
	 *         execution,
	 *         or
	 *         <li>The key represents a job that is already executing and the job did gracefully halt within the specified timeout
	 *         after being interrupted.
	 *         <li>The key represents a job that is scheduled or executing and the scheduler is performing a weak removal, over a
	 *         period of timeout ms, a task is successfully able to gracefully terminate.
	 *         </ol>
	 */
	public static int cancelTask(Object key, long interruptWait, long timeoutWait)
	{
		if (scheduler instanceof IInterruptibleScheduler)
		{
			return ((IInterruptibleScheduler) scheduler).removeJob(key, interruptWait, timeoutWait);
		}
		else
		{
			// Without interrupt support, only CANCELED or EXECUTED can be returned. RUNNING,
			// COMPLETED and TIMEOUT come only from an IInterruptibleScheduler.
			return scheduler.removeJob(key) ? CANCELED : EXECUTED;
		}
	}
	
	
	
	/**
	 * Cancels an already-scheduled task only if the task is not running.
	 * 
	 * @param key
	 *        The key representing the task.
	 * @return One of the following values:
	 *         <dl>
	 *         <dt>RUNNING</dt>
	 *         <dd>The task is currently in progress.</dd>
	 *         <dt>CANCELED</dt>
	 *         <dd>The task was scheduled to run, but did not yet run, and it was canceled.</dd>
	 *         <dt>EXECUTED</dt>
	 *         <dd>The task was determined to be completed and will not run again.</dd>
	 *         <dt>TIMEOUT</dt>
	 *         <dd>The task was scheduled to run but the scheduler determined the task was unreachable and
	 *         the associated job was determined to be complete. The scheduler is performing weak scheduling.</dd>
	 *         <dt>COMPLETED</dt>
	 *         <dd>The task has completed execution and will not need to run again.</dd>
	 *         </dl>
	 */
	public static int cancelTaskIfNotRunning(Object key)
	{
		return scheduler.removeJobIfNotRunning(key);
	}
	
	
	/**
	 * Gets the task that is currently executing on the calling thread, or null if no task is being run.
	 * This method may be of use when tuning job-based tasks for debugging deadlock or other related problems.
	 *
	 * @return The task that is currently running, or null if no task is running.
	 */
	public static Runnable getCurrentTask()
	{
		Runnable task = scheduler.getCurrentTask();
		
		// The weak wrapper is unwrapped so callers see the runnable they scheduled, never the
		// private WeakJob type.
		if (task instanceof WeakJob)
			return ((WeakJob) task).job.get();
		else
			return task;
	}
	
	
	/**
	 * Schedules a recurring task at a fixed rate. The task is executed every period ms if possible. If executions come late due to
	 * some execution taking a long time, then executions are bunched up to catch up. So, if an execution of the task begins at time
	 * t, an execution of the task will be scheduled at t+period if possible, otherwise immediately after the task completes. The
	 * executing thread is guaranteed not to have any locks held.
	 * <p>
	 * The returned object may be cancelled normally or declared to be
	 * {@link Task#isFixedRate() fixed-rate}. Only fixed-rate tasks work properly with weak implicit scheduling (when the job is
	 * declared to have been collected).
	 * 
	 * @param job
	 *        The task to run.
	 * @param period
	 *        The period of time in ms between executions of the task.
	 * @param initialDelay
	 *        The amount of time to wait in ms before scheduling the first execution. This must be provided as a period of time from
	 *        the present time, in ms, rather than an absolute time.
	 * @return A task object representing the job. This may be used to cancel the recurring task.
	 */
	public static Task createFixedRateRecurringTask(Runnable job, long period, long initialDelay)
	{
		// period and initialDelay are passed through unchanged, without the clamping applied to
		// one-shot jobs.
		return scheduler.createFixedRateRecurringTask(job, period, initialDelay);
	}
	
	
	/**
	 * Schedules a recurring task at a fixed delay. The task is executed every period ms assuming that the previous execution of the
	 * task executed in less than period ms. If executions come late due to
	 * some execution taking a long time, then no attempt to catch up is made. So, if an execution of the task begins at time t, an
	 * execution of the task will be scheduled at t+period max(t1, period) where t1 is the time the task finished execution. The
	 * executing thread is guaranteed not to have any locks held.
	 * <p>
	 * The returned object may be cancelled normally. Fixed-delay tasks will be weakly collected if the corresponding job is weakly
	 * reachable,rather than expiring based on a fixed schedule when it is known that the job is no longer reachable as with
	 * fixed-rate tasks.
	 * 
	 * @param job
	 *        The task to run.
	 * @param period
	 *        The period of time in ms between executions of the task.
	 * @param initialDelay
	 *        The amount of time to wait in ms before scheduling the first execution. This must be provided as a period of time from
	 *        the present time, in ms, rather than an absolute time.
	 * @return A task object representing the job. This may be used to cancel the recurring task.
	 */
	public static Task createFixedDelayRecurringTask(Runnable job, long period, long initialDelay)
	{
		return scheduler.createFixedDelayRecurringTask(job, period, initialDelay);
	}
	
	
	/**
	 * Wraps a task so the scheduler's queue does not keep it reachable. Once the task is
	 * collected, the job still fires at its time but does nothing.
	 */
	private static class WeakJob implements Runnable
	{
		private final Reference<Runnable> job;
		
		
		public WeakJob(Runnable job)
		{
			this.job = new WeakReference<Runnable>(job);
		}
		
		
		public void run()
		{
			// Copied into a local first, so the task cannot be collected between the null check
			// and the call.
			Runnable run = job.get();
			
			if (run != null)
				run.run();
		}
		
	}
	
	
	/**
	 * A status returned by {@link IScheduler#removeJobIfNotRunning(Object)} which indicates that the task is currently running, and
	 * therefore will not be canceled.
	 */
	public static final int RUNNING = 0;
	
	
	/**
	 * A status returned by {@link IScheduler#removeJobIfNotRunning(Object)} which indicates that the task has not yet run, and
	 * therefore will be canceled.
	 */
	public static final int CANCELED = 1;
	
	/**
	 * A status returned by {@link IScheduler#removeJobIfNotRunning(Object)} which indicates that the task will not run again. This
	 * might
	 * mean that the task has already run and will not run again, or that the task is weakly scheduled and therefore has expired from
	 * being scheduled due to the task being cancelled.
	 */
	public static final int EXECUTED = -1;
	
	/**
	 * A status returned by the {@link IInterruptibleScheduler} to indicate that the task has been interrupted and has terminated
	 * gracefully without further running.
	 */
	public static final int COMPLETED = -2;
	
	
	/**
	 * A status returned by the {@link IInterruptibleScheduler} to indicate that the implicitly scheduled task has timed out without
	 * running.
	 */
	public static final int TIMEOUT = -3;
}
