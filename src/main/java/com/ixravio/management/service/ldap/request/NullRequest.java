/*
 * Does no directory work: doWork ignores the target and returns null, so running it performs only
 * whatever the base class does around doWork.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class NullRequest extends AbstractLDAPRequest<Object> {
	@Override
	protected Object doWork(DirContext target) throws NamingServiceException,
			NamingException {
		return null;
	}
}
