package com.ixravio.management.service.ldap.request;

import javax.naming.ldap.BasicControl;

/**
 * Request control that asks the server to delete an entry together with its whole subtree. It
 * has no value and is critical, so a server that can't delete the subtree refuses the request.
 */
public class TreeDeleteControl extends BasicControl {
	/**
	 * Object identifier the control is sent under and advertised by servers that support it.
	 */
	public static final String ID = "1.2.840.113556.1.4.805";

	private static final long serialVersionUID = -2385738101349478233L;

	public TreeDeleteControl() {
		super(ID, true, null);
	}
}
