package com.ixravio.management.util;

/** 
 * A task that interrupts the specified thread when it executes.
 * 
 * @see Interruptible
 */
public class InterruptTask implements Runnable
{
    Thread thread;
    
    /**
     * Construct an InterruptTask object.
     * 
     * @param thread Thread
     */
    public InterruptTask(Thread thread)
    {
        this.thread = thread;
    }
    
    /**
     * Causes the thread for this InterruptTask to be interrupted.
     */
    public void run() 
    {
        // Does nothing for a null thread. It only sets the thread's interrupt flag and does not
        // call InterruptManager.
        if (thread != null)
        {
            thread.interrupt();
        }
    }
}
