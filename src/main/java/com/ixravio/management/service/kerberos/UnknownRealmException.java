package com.ixravio.management.service.kerberos;

import com.ixravio.management.exception.ManagementException;

import java.util.logging.Logger;

/**
 * Exception that's thrown when a realm's mapping could not be found.
 * 
 * 
 */
public class UnknownRealmException extends ManagementException {

    /**
     * Keep this value fixed. Changing it breaks deserialization of instances that were serialized
     * with the current value.
     */
    private static final long serialVersionUID = -5865882383571997418L;

    /**
     * Creates a new UnknownRealmException object.
     * 
     * @param logger the logger
     * @param msg The message that explains the exception.
     * @param t The original throwable that preceded this exception.
     */
    public UnknownRealmException(Logger logger, String msg, Throwable t) {
        // The logger is passed through to ManagementException along with the message and cause.
        super(logger, msg, t);
    }
}
