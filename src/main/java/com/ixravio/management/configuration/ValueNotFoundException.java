package com.ixravio.management.configuration;

import com.ixravio.management.exception.ManagementException;

import java.util.logging.Logger;

/**
 * Exception thrown when a value can not be found given a specific ProfileEntry and value name. 
 * <br/>
 *
 */
public class ValueNotFoundException extends ManagementException
{
    private static final long serialVersionUID = 1203663891048158746L;

    /**
     * The profile or schema is dereferenced to build the message, so passing null throws
     * NullPointerException instead of this exception.
     */
    public ValueNotFoundException(Logger logger, ProfileEntry profile, String valueName)
    {
        super(logger, "Value not found for " + valueName + " not found in profile entry " + profile.toString());     
    }

    public ValueNotFoundException(Logger logger, EntrySchema schema, String valueName)
    {
        super(logger, "Value not found for " + valueName + " not found in profile entry " + schema.getName().toString());     
    }

}
