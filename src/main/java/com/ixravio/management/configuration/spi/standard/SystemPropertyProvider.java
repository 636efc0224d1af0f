package com.ixravio.management.configuration.spi.standard;

import com.ixravio.management.configuration.spi.ConfigurationProvider;

/**
 * This ConfigurationProvider retrieves a configuration setting by calling
 * System.getProperty(key).
 */
public class SystemPropertyProvider implements ConfigurationProvider {

	@Override
	public String getValue(String key) {
		// A null key throws NullPointerException and an empty key IllegalArgumentException.
		return System.getProperty(key);
	}

}
