/*
 * Exception for a server judged invalid; being a NamingServiceException, if a farm request throws
 * it, FarmContext.execute rethrows it as ServiceUnavailableException.
 */
package com.ixravio.management.service.ldap;

import com.ixravio.management.service.NamingServiceException;

import java.util.logging.Logger;

public class InvalidServerException extends NamingServiceException {
    private static final long serialVersionUID = 2569404247753721487L;

    public InvalidServerException(Logger logger, String message, Throwable cause) {
        super(logger, message, cause);
    }

    public InvalidServerException(Logger logger, String message) {
        super(logger, message);
    }
}
