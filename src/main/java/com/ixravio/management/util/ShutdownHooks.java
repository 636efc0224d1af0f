package com.ixravio.management.util;

import com.ixravio.management.configuration.JVMConfiguration;
import com.ixravio.management.logging.ManagementLogger;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static utility class to be used to schedule and run shutdown runnables. An automatic JVM shutdown hook is also installed upon
 * adding a shutdown runnable to make sure that any JVM exit runs the added runnables. If this is not desired, the property
 * {@value #AUTOMATIC_SHUTDOWN_HOOKS_PROP} may be used to turn off use of automatic shutdown hooks.
 */
public class ShutdownHooks
{
	/**
	 * A configuration option to allow shutdown hooks to be turned on or off. If set to <b>false</b>, then
	 * no shutdown hook is added. The default is true.
	 */
	public static final String AUTOMATIC_SHUTDOWN_HOOKS_PROP = "com.ixravio.management.automaticShutdownHooks";
	
	
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.util");
	/**
	 * The map is identity-keyed, so adding the same runnable twice keeps one entry. Distinct but
	 * equal runnables are each kept and each run.
	 */
	private static final Map<Runnable, ?> shutdownHooks = new IdentityHashMap<Runnable, Object>();
	private static boolean hookThreadCreated = false;
	
	
	/**
	 * Registers, at most once and only if enabled by configuration, a JVM shutdown hook that calls {@link #run()}.
	 */
	private static void createThread()
	{
		// This is called only from the synchronized add, so the flag is guarded by the class lock.
		// When the property is false the flag stays unset, and the property is read again on every
		// add.
		if (!hookThreadCreated && (JVMConfiguration.getBoolean(AUTOMATIC_SHUTDOWN_HOOKS_PROP, true)))
		{
			try
			{
				Runtime.getRuntime().addShutdownHook(new Thread()
				{
					@Override
					public void run()
					{
						ShutdownHooks.run();
					}
				});
			}
			catch (IllegalStateException ignored)
			{
			}
			
			// The flag is set even when addShutdownHook failed because shutdown had already begun,
			// so no later add retries it.
			hookThreadCreated = true;
		}
	}
	
	
	/**
	 * Adds a shutdown hook
	 * 
	 * @param hook
	 *        The runnable to run during shutdown
	 */
	public static synchronized void add(Runnable hook)
	{
		shutdownHooks.put(hook, null);
		
		createThread();
	}
	
	
	/**
	 * Removes a shutdown hook.
	 * 
	 * @param hook
	 *        The runnable to remove from the shutdown hook.
	 */
	public static synchronized void remove(Runnable hook)
	{
		shutdownHooks.remove(hook);
	}
	
	
	/**
	 * Runs the shutdown hooks in an arbitrary order.
	 */
	public static void run()
	{
		Map<Runnable, ?> hooks;
		
		synchronized (ShutdownHooks.class)
		{
			// The class lock is the one add and remove hold. Taking a snapshot and clearing means
			// each hook runs at most once, even if run is called directly and again by the JVM hook.
			// The hooks then run without the lock held.
			hooks = new IdentityHashMap<Runnable, Object>(shutdownHooks);
			shutdownHooks.clear();
		}
		
		for (Runnable r : hooks.keySet())
		{
			try
			{
				// Each hook's Throwable is caught separately, so one failing hook does not stop
				// the rest.
				r.run();
			}
			catch (Throwable t)
			{
				logger.logp(Level.WARNING, "ShutdownHooks", "run", "Error executing shutdown hook " + r, t);
			}
		}
	}
}
