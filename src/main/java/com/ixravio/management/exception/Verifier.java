/*
 * Static guards that throw IllegalArgumentException when a test is false, or NullPointerException
 * when an argument is null, with or without a message.
 */
package com.ixravio.management.exception;

/**
 * Makes verifying arguments a bit simpler without losing precision on what
 * fails.
 */
public class Verifier {

	/**
	 * A false test throws with a null message; use the two-argument form to say which check
	 * failed.
	 */
	public static void verifyArgument(boolean testResult) throws IllegalArgumentException {
		if (!testResult) {
			throw new IllegalArgumentException();
		}
	}

	public static void verifyArgument(boolean testResult, String message) throws IllegalArgumentException {
		if (!testResult) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void verifyNotNull(Object argument) throws NullPointerException {
		if (argument == null)
			throw new NullPointerException();
	}

	public static void verifyNotNull(Object argument, String message) throws NullPointerException {
		if (argument == null)
			throw new NullPointerException(message);
	}

}
