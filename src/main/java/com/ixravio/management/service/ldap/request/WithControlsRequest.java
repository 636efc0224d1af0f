/*
 * Runs another request with a given set of request controls installed on the context, then returns
 * the nested result together with the server's response controls. The context's previous controls
 * are put back in a finally block. connectionFailed reports true if installing or restoring the
 * controls threw, or if the nested request reports a failure.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.ldap.LDAPRequest;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

public class WithControlsRequest<T> implements LDAPRequest<ResultWithControls<T>> {
	private final LDAPRequest<T> nestedRequest;
	private final Control[] requestControls;
	
	private boolean failed=false;
	
	public WithControlsRequest(Control[] controls, LDAPRequest<T> nestedRequest) {
		this.nestedRequest = nestedRequest;
		this.requestControls = controls;
	}

	public boolean connectionFailed() {
		return failed || nestedRequest.connectionFailed();
	}

	public ResultWithControls<T> perform(DirContext target) throws NamingServiceException, NamingException {
		// Set before the context is touched, so an exception from reading or installing controls
		// leaves the request marked failed; it is cleared only just before the nested request
		// runs.
		failed = true;
		LdapContext ctx = (LdapContext) target;
		Control[] oldControls = ctx.getRequestControls();
		ctx.setRequestControls(requestControls);
		
		try {
			failed = false;
			T result = nestedRequest.perform(target);
			return new ResultWithControls<T>(result, ctx.getResponseControls());
		} finally {
			try {
				// A failure while restoring the old controls does not hide the nested result or
				// exception; it only marks the request failed.
				ctx.setRequestControls(oldControls);
			} catch (NamingException ne) {
				failed = true;
			}
		}
	}

	public boolean requestCompleted() {
		return nestedRequest.requestCompleted();
	}
}
