package com.ixravio.management.service.ldap.auth;

import com.ixravio.management.service.NamingServiceException;

import java.util.logging.Logger;

/**
 * Exception thrown when credentials are invalid.
 */
public class InvalidCredentialsException extends NamingServiceException {

    /**
     * Serialization version. Keep it unchanged while serialized instances must stay compatible.
     */
    private static final long serialVersionUID = 7449887703647974734L;

    /**
     * Constructor.
     * 
     * @param logger
     *            the Logger to write to.
     * @param message
     *            the message for this exception.
     * @param cause
     *            the Throwable that caused this exception.
     */
    public InvalidCredentialsException(Logger logger, String message, Throwable cause) {
        // The logger is passed on unchanged. What is done with it is left to
        // NamingServiceException.
        super(logger, message, cause);
    }

    /**
     * Constructor.
     * 
     * @param logger
     *            the Logger to write to.
     * @param message
     *            the message for this exception.
     */
    public InvalidCredentialsException(Logger logger, String message) {
        super(logger, message);
    }
}
