package com.ixravio.management.logging;

import com.ixravio.management.util.Group;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle logging messages at a time frequency that is managable for clients who
 * need to log a certain event that could occur multiple times.
 */
public class RepetitiveLogger {
	/**
	 * numOccurrences starts at 1 so that the first logged occurrence is counted.
	 */
	protected static class LoggerValueWrapper {
		protected long lastLoggedMillis = -1;
		protected long numOccurrences = 1;

		protected LoggerValueWrapper() {
			lastLoggedMillis = System.currentTimeMillis();
		}
	}

	/**
	 * This is a plain HashMap with no locking, so concurrent callers must synchronize externally.
	 * Entries are never removed.
	 */
	protected final HashMap<Group, LoggerValueWrapper> occurrenceMap = new HashMap<>();
	protected final long _interval;
	protected final Logger _logger;

	/**
	 * Construct a repetitive logger for the given logger an interval of
	 * repetition = the number of milliseconds in between each logging message.
	 * 
	 * @param logger
	 *            logger we will be 'logging' messages at
	 * @param interval
	 *            number of milliseconds in between logged messages
	 */
	public RepetitiveLogger(Logger logger, long interval) {
		this._interval = interval;
		this._logger = logger;
	}

	/**
	 * Determines whether or not this key has been logged through this logger
	 * before
	 */
	public boolean isRepeat(Group key) {
		return occurrenceMap.containsKey(key);
	}

	/**
	 * Uses the caller objects logger to log the message at the appropriate
	 * level at the selected interval between the selected group of messages.
	 * 
	 * @param key
	 *            key specifying a group of messages (the same key will be used
	 *            again if the message occurs again)
	 * @param level
	 *            {@link Level} to log at
	 * @param message
	 *            {@link String} message to log
	 */
	public void logRepetitive(Group key, Level level, String message) {
		logRepetitive(key, level, message, null);
	}

	/**
	 * Uses the caller objects logger to log the message at the appropriate
	 * level at the selected interval between the selected group of messages.
	 * 
	 * @param key
	 *            key specifying a group of messages (the same key will be used
	 *            again if the message occurs again)
	 * @param level
	 *            {@link Level} to log at
	 * @param message
	 *            {@link String} message to log
	 */
	public void logRepetitive(Group key, Level level, String message, Throwable e) {
		long curMillis = System.currentTimeMillis();

		// Example with an interval of 1000: a call at t=0 logs and sets the count to 1. Calls at
		// 200 and 400 raise it to 3. A call at 1500 logs the message plus "Number of occurrences
		// (3)" and resets the count to 0, so that call itself is not counted.
		LoggerValueWrapper lvw = occurrenceMap.get(key);
		if (lvw == null) {
			lvw = new LoggerValueWrapper();
			occurrenceMap.put(key, lvw);

			// if this is the first occurrence, log the message
			if (e == null) {
				_logger.log(level, message);
			}
			else {
				_logger.log(level, message, e);
			}
		}
		else if ((curMillis - lvw.lastLoggedMillis) > _interval) {
			// if the time interval has been met since the last occurrence, log
			// another message

			String causeMessage = null;
			if (e != null) {
				causeMessage = new StringBuilder("Number of occurrences (").append(lvw.numOccurrences).append(")")
						.append(" Cause (").append(e.getClass().getName()).append(")").toString();
			}
			else {
				causeMessage = new StringBuilder("Number of occurrences (").append(lvw.numOccurrences).append(")")
						.toString();
			}

			// After the first occurrence the throwable is never logged; only its class name
			// appears.
			_logger.log(level, message);
			_logger.log(level, causeMessage);
			lvw.lastLoggedMillis = curMillis;
			lvw.numOccurrences = 0;
		}
		else {
			// if this occurs multiple times without reporting, increment the
			// number of occurrences
			lvw.numOccurrences++;
		}
	}

}
