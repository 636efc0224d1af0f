package com.ixravio.management.service.ldap.request;

import javax.naming.ldap.BasicControl;

/**
 * Request control that lets a modification add a value already present, or delete one that is
 * absent, without an error. It has no value and is critical, so a server that can't modify
 * permissively refuses the request.
 */
public class PermissiveModifyControl extends BasicControl {
	/**
	 * Object identifier the control is sent under and advertised by servers that support it.
	 */
	public static final String ID = "1.2.840.113556.1.4.1413";

	private static final long serialVersionUID = 4127703969215318846L;

	public PermissiveModifyControl() {
		super(ID, true, null);
	}
}
