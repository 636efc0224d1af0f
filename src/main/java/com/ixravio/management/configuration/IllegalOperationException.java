package com.ixravio.management.configuration;

import com.ixravio.management.exception.ManagementException;

import java.util.logging.Logger;

/**
 * Report the result of an illegal read or write operation
 * performed on a ProfileConfiguration object.
 * 
 *
 */
public class IllegalOperationException extends ManagementException {

    /** Serial version UID */
	static final long serialVersionUID = 244052506491691820L;

    /**
     * Constructor.
     * 
     * @param logger Logger for this exception.
     * @param message Exception message.
     */
	public IllegalOperationException(Logger logger, String message) {
		// Logger and message pass unchanged to ManagementException; this subclass only gives
		// illegal reads and writes their own type.
		super(logger, message);
	}
}
