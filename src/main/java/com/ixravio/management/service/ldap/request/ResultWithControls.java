/*
 * Pairs a request's result with the response controls the server returned for it. The constructor
 * is package-private, so only classes in this package create one.
 */
package com.ixravio.management.service.ldap.request;

import javax.naming.ldap.Control;

public class ResultWithControls<T> {
	private final T requestResult;
	private final Control[] responseControls;
	
	ResultWithControls(T requestResult, Control[] responseControls) {
		this.requestResult = requestResult;
		this.responseControls = responseControls;
	}
	
	public T getRequestResult() {
		return this.requestResult;
	}
	
	public Control[] getResponseControls() {
		return this.responseControls;
	}
}
