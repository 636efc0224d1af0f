package com.ixravio.management.util;

import com.ixravio.management.exception.ManagementRuntimeException;

/**
 * Thrown by {@link ServiceLookup} when a service can't be located or one of its listed classes
 * can't be loaded.
 */
public class ServiceLookupException extends ManagementRuntimeException {
	private static final long serialVersionUID = 3946012317748129671L;

	public ServiceLookupException(String message) {
		super(message);
	}

	public ServiceLookupException(String message, Throwable cause) {
		super(message, cause);
	}
}
