/*
 * Gives Server implementations shared service listing, which asks the location service for this
 * server's LDAP farm, plus equality and hashing that both depend only on the binding.
 */
package com.ixravio.management.service;

import com.ixravio.management.Server;
import com.ixravio.management.Service;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.location.LocationServiceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Allows common functionality of servers to be
 * implemented using an abstract class
 */
public abstract class AbstractServerImpl implements Server 
{
	protected abstract Path getPath();

	public Set<Service> listServices() throws ManagementException 
	{
		// The binding is the only property passed, together with the enterprise name and a null
		// second argument.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Binding", getBinding());
		return LocationServiceFactory.getLocationService(getLdapFarm())
				.listServices(getEnterpriseName(), null, properties);
	}

	/**
	 * Equal to any Server with an equal binding, whatever its class; hashCode uses the same value
	 * so the two agree.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof Server)
		{
			return getBinding().equals(((Server)other).getBinding());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return getBinding().hashCode();
	}

	/**
	 * Reports true unconditionally at this level.
	 */
	public boolean isAlive()
	{
		return true;
	}
}
