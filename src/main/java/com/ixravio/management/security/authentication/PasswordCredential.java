package com.ixravio.management.security.authentication;

import com.ixravio.management.exception.Verifier;

import java.io.Serializable;
import java.security.Principal;
import java.util.Arrays;

/**
 * Stores the password as a <code>byte[]</code>.
 */
public final class PasswordCredential implements Serializable {
	private static final long serialVersionUID = -7062010841947918036L;
	private final byte[] password;
    /**
     * Transient, so it is null after deserialization and equality then rests on the password
     * alone.
     */
    private transient Principal principal;

	/**
	 * Creates a <code>PasswordCredential</code> with the given password
	 * 
	 * @param password
	 *            User's password
	 * @throws <code>NullPointerException</code> If <code>password</code> is
	 *         null.
	 */
	public PasswordCredential(String password) {
		Verifier.verifyNotNull(password);

		// Encoded with the platform default charset, and getPassword decodes the same way. A round
		// trip across JVMs with different defaults can alter non-ASCII passwords.
		this.password = password.getBytes();
	}
	
	/**
	 * Creates a <code>PasswordCredential</code> with the given password,
	 * with an optional principal.
	 * The password must <b>not</b> be null, but the Principal is allowed to be
	 * null.
	 * 
	 * @param password
	 *            User's password
	 * @throws <code>NullPointerException</code> If <code>password</code> is
	 *         null.
	 */
	public PasswordCredential(String password, Principal principal) {
		Verifier.verifyNotNull(password);

		this.password = password.getBytes();
		this.principal = principal;
	}

	/**
	 * Returns the stored password as a String.
	 */
	public String getPassword() {
		return new String(password);
	}

	/**
	 * Include the class name for logging purposes
	 * @return <code>PasswordCredential</code>
	 */
	public String toString() {
		// Omits the password so that logging a credential never prints it.
		return "PasswordCredential";
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof PasswordCredential)) {
			return false;
		}
		if (this == o) {
			return true;
		}
		
		PasswordCredential arg = (PasswordCredential) o;
		String passwordStr = getPassword();
		// Principals are compared only when both sides have one. Otherwise the password alone
		// decides.
		if (this.principal != null && arg.principal != null) {
			return passwordStr.equals(arg.getPassword()) && this.principal.equals(arg.getPrincipal());
		}
		else {
			return passwordStr.equals(arg.getPassword());
		}
	}
	
	public int hashCode() {
		// The password alone, as a credential without a principal equals one with it.
		return Arrays.hashCode(password);
	}

	public Principal getPrincipal() {
		return this.principal;
	}
	
}
