package com.ixravio.management.util;

/**
 * Represents a task scheduled with a scheduler.
 */
public interface Task
{
	/**
	 * Returns whether the task is scheduled at a fixed rate rather than a fixed delay.
	 */
	boolean isFixedRate();
	
	
	/**
	 * Gets the period of time between executions.
	 */
	long getInterval();
	
	
	/**
	 * Cancels the task.
	 * 
	 * @param interrupt
	 *        Whether to interrupt any execution of the task being performed on another thread.
	 */
	void cancel(boolean interrupt);
	
	
	/**
	 * Gets the task to run represented by this object.
	 */
	Runnable getTask();
}
