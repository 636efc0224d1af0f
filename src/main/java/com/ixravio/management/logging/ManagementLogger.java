package com.ixravio.management.logging;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Logger object with a couple extensions to make logging easier. This logger
 * does not require a resource bundle (i18n) to be defined, but if one is
 * defined, include a key in your message that is also in your bundle.
 * 
 */
public class ManagementLogger extends Logger {

	/**
	 * Constructor is protected to force developer's to use {@link #getLogger(String)}
	 */
	protected ManagementLogger(String name, String resourceBundleName) {
		super(name, resourceBundleName);
	}

	/**
	 * May return null if none can be found, otherwise the resource bundle
	 * associated with this Logger
	 * 
	 * @return {@link ResourceBundle}
	 */
	public ResourceBundle getResourceBundle() {
		// Some classes that use the logger may not use a resource bundle so we
		// should attempt to load one from here.
		if (getResourceBundleName() == null) {
			// Reflection keeps the factory off the compile-time classpath. Any failure, such as a
			// missing class or method or an exception inside getBundle, falls back to the
			// inherited bundle.
			try {
				Class<?> factory = Class.forName("com.ixravio.system.i18n.bundle.ResourceBundleFactory");
				// getBundle is invoked as a static method, hence the null target.
				return (ResourceBundle) factory.getMethod("getBundle").invoke(null);
			}
			catch (Throwable t) {
				// Fall back to the inherited resource bundle
			}
		}

		return super.getResourceBundle();
	}

	/**
	 * Get the logger that matches the name parameter. Either retrieves an
	 * existing logger or creates a new one with no resource bundle
	 */
	public synchronized static Logger getLogger(String name) {
		// Synchronized so two callers cannot both create and register the same name. An existing
		// logger is returned even if it is not a ManagementLogger.
		Logger result = LogManager.getLogManager().getLogger(name);
		if (result == null) {
			result = new ManagementLogger(name, null);
			LogManager.getLogManager().addLogger(result);
		}

		return result;
	}

	/**
	 * Get the logger that matches the name and resource bundle parameter.
	 * Either retrieves an existing logger or creates a new one with the given
	 * resource bundle
	 */
	public synchronized static Logger getLogger(String name, String resourceBundleName) {
		Logger result = LogManager.getLogManager().getLogger(name);
		if (result == null) {
			result = new ManagementLogger(name, resourceBundleName);
			LogManager.getLogManager().addLogger(result);
		}
		else {
			// Logger.getLogger throws IllegalArgumentException if the existing logger already has
			// a different bundle name.
			result = Logger.getLogger(name, resourceBundleName);
		}

		return result;
	}

	/**
	 * Logs method entry for the first caller outside the logger.
	 */
	public void entering(Level lvl) {
		// The level only gates the stack walk. The inherited entering and exiting always record at
		// FINER.
		if (isLoggable(lvl)) {
			StackTraceElement previous = firstNonLogger();
			if (previous != null) {
				entering(previous.getClassName(), previous.getMethodName());
			}
		}
	}

	/**
	 * Logs method exit for the first caller outside the logger.
	 */
	public void exiting(Level lvl) {

		if (isLoggable(lvl)) {
			StackTraceElement previous = firstNonLogger();
			if (previous != null) {
				exiting(previous.getClassName(), previous.getMethodName());
			}
		}

	}

	/**
	 * Logs an empty string but inherits information about the caller
	 */
	public void log(Level lvl) {
		log(lvl, "");
	}

	/**
	 * Logger the message and inherit information about the caller.
	 */
	public void log(Level lvl, String message) {
		if (isLoggable(lvl)) {
			StackTraceElement previous = firstNonLogger();
			if (previous != null) {
				logp(lvl, previous.getClassName(), previous.getMethodName(), message);
			}
			else {
				super.log(lvl, message);
			}
		}
	}

	/**
	 * Search up the stack trace to find the first caller that is outside
	 * java.util.logging or in the case of an extending class whatever extends
	 * java.util.logging.Logger.
	 * 
	 * @return {@link StackTraceElement} of the class that invoked something in
	 *         the 'this' logger
	 */
	protected StackTraceElement firstNonLogger() {
		Exception e = new Exception();
		StackTraceElement[] trace = e.getStackTrace();
		if (trace == null) {
			return null;
		}

		// Frames for this method and its callers inside Logger subclasses are skipped. A class not
		// visible to Class.forName counts as the caller. Returns null when every frame is a
		// logger.
		for (int i = 0; i < trace.length; i++) {
			StackTraceElement current = trace[i];
			try {
				if (!Logger.class.isAssignableFrom(Class.forName(current.getClassName()))) {
					return current;
				}
			}
			catch (ClassNotFoundException e1) {
				return current;
			}
		}

		return null;
	}

}
