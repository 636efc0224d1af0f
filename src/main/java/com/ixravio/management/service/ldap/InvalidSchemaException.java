/*
 * Signals that a server's schema was judged invalid; as a subtype of InvalidServerException it is
 * caught along with it, and it passes a Logger to the base constructor.
 */
package com.ixravio.management.service.ldap;

import java.util.logging.Logger;

public class InvalidSchemaException extends InvalidServerException {
    private static final long serialVersionUID = 1100587162767035582L;
    
    public InvalidSchemaException(Logger logger, String message, Throwable cause) {
        super(logger, message, cause);
    }

    public InvalidSchemaException(Logger logger, String message) {
        super(logger, message);
    }
}
