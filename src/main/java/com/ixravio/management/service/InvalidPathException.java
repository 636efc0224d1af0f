/*
 * Carries the offending Path with a naming service error and appends it to the message handed,
 * with the logger, to the parent.
 */
package com.ixravio.management.service;

import java.util.logging.Logger;

/**
 * An invalid path exception for service data
 */
public class InvalidPathException extends NamingServiceException
{
	private static final long serialVersionUID = -2925367941267579639L;
	/**
	 * Null when built through the two-argument constructor; getPath then returns null.
	 */
	private final Path path;
	
	public InvalidPathException(Logger logger, String message)
	{
		super(logger, message);
		path = null;
	}
	
	/**
	 * The message becomes, for example, "Not found (Path: x)" using the path's toString, so a null
	 * path throws NullPointerException here.
	 */
	public InvalidPathException(Logger logger, String message, Path path)
	{
		super(logger, message + " (Path: " + path.toString() + ")");
		this.path = path;
	}
	
	public InvalidPathException(Logger logger, String message, Path path, Throwable cause)
	{
		super(logger, message + " (Path: " + path.toString() + ")" , cause);
		this.path = path;
	}
	
	public Path getPath()
	{
		return path;
	}
}
