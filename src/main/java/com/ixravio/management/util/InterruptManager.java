package com.ixravio.management.util;

import com.ixravio.management.logging.ManagementLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple facility for managing interruptibles, i.e., objects that have an 
 * interrupt method that can be called to have them abort whatever they're doing. 
 * 
 * @see InterruptTask
 */
public class InterruptManager 
{
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.util");
    /**
     * Keys are weak, so an entry for a thread that is gone can be dropped without an unregister.
     * All access synchronizes on this map.
     */
    private static final WeakHashMap<Thread, Set<Interruptible>> interruptibles = new WeakHashMap<Thread, Set<Interruptible>>();
    
    /** 
     * Registers this object as interruptible. Register the object with the thread it is associated to.
     * 
     * @param interruptible Interruptible
     */
    public static void register(Interruptible interruptible) 
    {
        // Registers against the calling thread only. Registering an equal object twice has no
        // effect, because the set is a HashSet.
        synchronized (interruptibles) 
        {
            Set<Interruptible> threadInterruptibles = interruptibles.get(Thread.currentThread());
            if (threadInterruptibles == null) 
            {
                threadInterruptibles = new HashSet<Interruptible>();
                interruptibles.put(Thread.currentThread(), threadInterruptibles);
            }
            threadInterruptibles.add(interruptible);
        }
    }
    
    /** 
     * Unregisters this object as interruptible.
     * 
     * @param interruptible Interruptible
     */
    public static void unregister(Interruptible interruptible) 
    {
        // Removes the object only from the calling thread's set, and empty sets are kept.
        synchronized (interruptibles) 
        {
            Set<Interruptible> threadInterruptibles = interruptibles.get(Thread.currentThread());
            if (threadInterruptibles != null) 
            {
                threadInterruptibles.remove(interruptible);
            }
        }
    }
    
    /**
     * Notifies all interruptibles registered for the specified thread that they should abort what they are doing.
     * 
     * @param thread Thread
     */
    public static void interrupt(Thread thread) 
    {
        // Callbacks run while the lock is held, so an Interruptible must not wait on a thread that
        // is registering or unregistering. One failure is logged and the remaining callbacks still
        // run.
        synchronized (interruptibles) 
        {
            Set<Interruptible> threadInterruptibles = interruptibles.get(thread);
            if (threadInterruptibles != null) 
            {
                for (Interruptible interruptible : threadInterruptibles) 
                {
                    try 
                    {
                        interruptible.interrupt();
                    } 
                    catch (Throwable e) 
                    {
                        logger.logp(Level.WARNING, "InterruptManager", "interrupt", "Interruptible threw exception", e);
                    }
                }
            }
        }
    }
}
