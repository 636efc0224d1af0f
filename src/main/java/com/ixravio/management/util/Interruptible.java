package com.ixravio.management.util;

/** 
 * Objects registered for interruption can have their interrupt() method called to ask them to abort what they are doing.
 * 
 * @see InterruptManager
 */
public interface Interruptible
{
    /**
     * Notification for the object to abort what it is doing. 
     */
    public void interrupt();
}
