/*
 * Signals BER input the parser rejects, such as an unknown tag or an indefinite length; each
 * constructor forwards its Logger, message and cause to ManagementException.
 */
package com.ixravio.management.service.ldap.ber;

import com.ixravio.management.exception.ManagementException;

import java.util.logging.Logger;

/**
 * Exception indicating that the encoding is not supported.
 */
public class UnsupportedEncodingException extends ManagementException {
	private static final long serialVersionUID = -7372951928956437605L;

	public UnsupportedEncodingException(Logger logger, Throwable cause) {
		super(logger, cause);
	}

	public UnsupportedEncodingException(Logger logger, String message, Throwable cause) {
		super(logger, message, cause);
	}

	/**
	 * Every throw in this package uses this form.
	 */
	public UnsupportedEncodingException(Logger logger, String message) {
		super(logger, message);
	}

}
