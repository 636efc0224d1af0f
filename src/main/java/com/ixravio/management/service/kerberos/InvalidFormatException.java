package com.ixravio.management.service.kerberos;

import java.io.IOException;

/**
 * A format error was detected in the Kerberos configuration file.
 */
public class InvalidFormatException extends IOException {

	/** Serial version ID. */
	private static final long serialVersionUID = -4062332916112343555L;

	/**
	 * The configuration file had a syntax error.
	 *
	 * @param	message	the message describing the failure.
	 */
	public InvalidFormatException(String message) {
		// Because this extends IOException, callers of loadFile handle parse errors and I/O errors
		// through the same exception type.
		super(message);
	}
}
