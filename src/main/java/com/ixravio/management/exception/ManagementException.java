package com.ixravio.management.exception;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Exception for the management framework. Extends from {@link Exception}.
 */
public class ManagementException extends Exception {
	private static final long serialVersionUID = -74181909246327012L;

	public ManagementException(Throwable cause) {
		super(cause);
	}

	public ManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	public ManagementException(String message) {
		super(message);
	}

	/**
	 * Construct the exception and then add the exception to the logger so it is
	 * viewable in logs.
	 */
	public ManagementException(Logger logger, Throwable cause) {
		super(cause);
		// Reports the top frame of this exception's own trace as the source of the throwing
		// record.
		StackTraceElement[] stack = this.getStackTrace();
		final StackTraceElement last = stack[0];

		logger.throwing(last.getClassName(), last.getMethodName(), this);
	}

	/**
	 * Same as above but allow for a description to be added.
	 */
	public ManagementException(Logger logger, String message, Throwable cause) {
		super(message, cause);
		StackTraceElement[] stack = this.getStackTrace();
		final StackTraceElement last = stack[0];

		logger.throwing(last.getClassName(), last.getMethodName(), this);
	}

	/**
	 * Same as above but create the exception without a cause.
	 */
	public ManagementException(Logger logger, String message) {
		super(message);
		StackTraceElement[] stack = this.getStackTrace();
		final StackTraceElement last = stack[0];

		logger.throwing(last.getClassName(), last.getMethodName(), this);
	}

	/**
	 * Serialized as a plain Exception, so the receiver needs no ManagementException class. The
	 * message and stack trace are kept, and a cause chain that fails the check below is rebuilt by
	 * substitute.
	 */
	protected Object writeReplace() {
		final Exception result;
		Throwable cause = getCause();
		//If the cause is deserializable keep it as the cause
		if (exceptionIsDeserializable(cause)) {
			result = new Exception(getMessage(), cause);
		}
		else {
			//If the cause isn't deserializable then substitute each exception in its place
			result = new Exception(getMessage(), substitute(cause));
		}
		result.setStackTrace(getStackTrace());
		return result;
	}

	/**
	 * Checks whether an exception chain can be deserialized on the other side.
	 * This also applies to the case of naming exceptions where the resolved
	 * object is not serializable.
	 * 
	 * returns true if we can safely serialize the exception chain
	 * this exception check will cause us to not replicate exceptions in the case of
	 * ManagementException, even if all of its cause's are serializable
	 */
	public static boolean exceptionIsDeserializable(Throwable e) {
		// A null exception ends the chain and passes. Any ManagementException fails, even when all
		// of its causes are serializable.
		if (e != null && !(e instanceof ManagementException)) {
			if (e instanceof NamingException) {
				//In the case of a naming exception you must also look at the resolved object
				final Object resolved = ((NamingException) e).getResolvedObj();
				if (resolved != null) {
					if (!(resolved instanceof Serializable)) {
						return false;
					}
					String className = resolved.getClass().getName();
					//Sometime we want to resend the actual resolved object if it is from java or javax since it will
					//deserialize fine, but we don't want to resend anything else
					if (!(className.startsWith("java.") || className.startsWith("javax."))) {
						return false;
					}
				}
			}
			String className = e.getClass().getName();
			//This check looks to see if the class is from java or javax and if it is
			//then the we assume that it will deserialize fine. This is not a good assumption
			//for everything in java or javax, but we might sometimes need to bring back some
			//things we know are serializable in a different way
			if (className.startsWith("java.") || className.startsWith("javax.")) {
				Throwable cause = e.getCause();
				if (cause == e) {
					return true;
				}
				// Walks the whole cause chain, so a single link outside java. or javax. fails the
				// entire chain.
				return exceptionIsDeserializable(cause);
			}

			return false;
		}
		return true;
	}

	/**
	 * Take a tree of exceptions and for any exception in the tree that is not
	 * deserializable substitute in a new exception with the same message
	 */
	public static Exception substitute(Throwable e) {
		// The exception passed in is always replaced, keeping only its message and stack trace, so
		// it must not be null. Example: an IOException caused by a custom exception caused by an
		// SQLException becomes an Exception with the IOException message. Its cause is an
		// Exception with the custom message, whose cause is the original SQLException.
		final Exception result;
		Throwable cause = e.getCause();
		if (cause == e) {
			result = new Exception(e.getMessage());
			result.setStackTrace(e.getStackTrace());
		}
		else {
			 //If the cause isn't deserializable substitute it with another deserializable one
			if (exceptionIsDeserializable(cause)) {
				result = new Exception(e.getMessage(), cause);
				result.setStackTrace(e.getStackTrace());
				
			}
			else {
				result = new Exception(e.getMessage(), substitute(cause));
				result.setStackTrace(e.getStackTrace());
			}
		}
		return result;
	}
}
