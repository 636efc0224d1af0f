package com.ixravio.management.service;

import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.util.Map;

/**
 * This class is for performing typical naming service tasks. All new naming service implementations should implement
 * this class. It provides basic functionality to lookup data.
 */
public interface NamingService
{
	/**
	 * Gets attributes for a specific path object
	 * 
	 * @param pathObject
	 *            fully qualified path to data in the naming service
	 * @return a map of attributes
	 */
	Map<String, Object> getAttributes(Path pathObject) throws ManagementException;

	/**
	 * Lists the data found under a node in the naming service
	 * 
	 * @param path
	 *            fully qualified path to data in the naming service
	 * @return List of names of data for the given path
	 */
	String[] listSubpaths(Path path) throws NamingServiceException;

	/**
	 * Destroys a sub path from the naming service
	 * 
	 * @param path
	 *            absolute path to the path to destroy
	 */
	void destroySubpath(Path path) throws NamingServiceException;

	/**
	 * Checks whether a path exists in the naming service store
	 * 
	 * @param path
	 *            to check for existence
	 * @return true if it exists, false otherwise
	 */
	boolean pathExists(Path path) throws NamingServiceException;

	/**
	 * Disconnects from the Naming Service
	 */
	void disconnect();

	/**
	 * Gets the last LDAPFarm connected to. Note: This may be outdated if we have had to reconnect.
	 * 
	 * @return The last LDAP farm connected to
	 */
	LDAPFarm getLdapFarm();
}
