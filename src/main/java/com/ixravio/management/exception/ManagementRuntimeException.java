package com.ixravio.management.exception;

/**
 * Extension of {@link RuntimeException} that supports a message and a
 * potential cause.
 */
public class ManagementRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -2097848001630425414L;

	public ManagementRuntimeException(String message) {
		super(message);
	}

	public ManagementRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ManagementRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Because this exception is serializable if it is thrown across a JVM
	 * boundary in a JEE container any exceptions not being deserializable will
	 * blow up. Add an exception just to replace this one.
	 */
	protected Object writeReplace() {
		// The cause is passed on as it is, without the check ManagementException applies. So the
		// whole cause chain must still deserialize at the receiver.
		RuntimeException e = new RuntimeException(this.getMessage(), getCause());
		e.setStackTrace(this.getStackTrace());
		return e;
	}

}
