package com.ixravio.management.exception;

/**
 * A {@link RuntimeException} that extends {@link ManagementRuntimeException}.
 * 
 */
public class InterruptedRuntimeException extends ManagementRuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries a checked InterruptedException through code that cannot declare it.
	 */
	public InterruptedRuntimeException(String s, InterruptedException e) {
		super(s, e);
	}

}
