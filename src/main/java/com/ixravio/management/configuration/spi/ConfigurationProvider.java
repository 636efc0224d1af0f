package com.ixravio.management.configuration.spi;

/**
 * Keys take the form prefix:property. Implementations return null, rather than throwing, when a
 * key has no value.
 */
public interface ConfigurationProvider {
	/**
	 * Implementers of this interface will be used to provide configuration
	 * information to an object when it is trying to configure itself. When a
	 * system is configuring itself this method will be called with an object
	 * prefix followed by ':' and then the name of the configuration property.
	 * For example if an ActiveDirectory object were to use this method to
	 * configure its host it might call this method like so:
	 * getValue("ActiveDirectory:host"). The returned String will be used to set
	 * the property. If no value exists null should be returned.
	 * 
	 * @param key
	 *            key to specify which property we are looking for
	 * @return The configuration value represented by key parameter or null if
	 *         there is no such value
	 */
	public String getValue(String key);
}
