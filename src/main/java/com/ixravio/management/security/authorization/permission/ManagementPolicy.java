package com.ixravio.management.security.authorization.permission;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;

/*
 * This class is used to bypass any permission restrictions.
 */
public class ManagementPolicy extends Policy
{
	/**
	 * A singleton instance of this policy
	 */
	private static ManagementPolicy policy = null;

	/**
	 * Returns the singleton instance of the policy, creating it on first use.
	 * 
	 * @return an instance of the policy
	 */
	public synchronized static ManagementPolicy getPolicyInstance()
	{
		// The method is synchronized, so concurrent first calls create only one instance.
		if (policy == null)
			policy = new ManagementPolicy();

		return policy;
	}

	/**
	 * This hidden constructor creates a Management Policy. It is the caller's
	 * responsibility to set this policy as the default policy.
	 */
	private ManagementPolicy()
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Policy#refresh()
	 */
	@Override
	public void refresh()
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Policy#getPermissions(java.security.CodeSource)
	 */
	@Override
	public PermissionCollection getPermissions(CodeSource codesource)
	{
		// Every code source, a null one included, gets a new collection holding AllPermission, so
		// every permission check under this policy passes.
		Permissions collection = new Permissions();
		collection.add(new AllPermission());
		return collection;
	}
}
