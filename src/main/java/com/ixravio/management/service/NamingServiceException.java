/*
 * Generic naming service failure; each constructor forwards its arguments unchanged to the
 * matching ManagementException constructor.
 */
package com.ixravio.management.service;

import com.ixravio.management.exception.ManagementException;

import java.util.logging.Logger;

/**
 * General exception from naming service issues
 */
public class NamingServiceException extends ManagementException
{
	private static final long serialVersionUID = -3330259461447726868L;

	public NamingServiceException(Logger logger, Throwable cause)
	{
		super(logger, cause);
	}

	public NamingServiceException(Logger logger, String message, Throwable cause)
	{
		super(logger, message,cause);
	}
	
	public NamingServiceException(Logger logger, String message)
	{
		super(logger, message);
	}
	
	/**
	 * The only form without a Logger, for wrapping a cause alone.
	 */
	public NamingServiceException(Throwable cause)
	{
		super(cause);
	}
}
