package com.ixravio.management.security.authentication;

import com.ixravio.management.exception.Verifier;
import com.ixravio.management.service.ldap.auth.LDAPAuthenticator;

import java.io.Serializable;
import java.security.Principal;

/**
 * Immutable Principal implementation containing the username of the
 * Principal.
 */
public final class UsernamePrincipal implements Principal, Serializable {
	private static final long serialVersionUID = 772737550099949179L;
	private final String username;
    /**
     * Both fields are transient, so after deserialization they are null and false, and equality
     * and hashing fall back to the username.
     */
    private transient LDAPAuthenticator authenticator;
    private transient boolean kerberos;

    /**
     * Construct a <code>UsernamePrincipal</code> with the given username.  The
     * <code>LDAPAuthenticator</code> and <code>kerberos</code> parameters are
     * set to their default values of: null and false.
     * @param username User's name
     * @throws NullPointerException if the argument passed in is null
     * @throws IllegalArgumentException if the argument passed is an empty String
     */
	public UsernamePrincipal(String username) {
		Verifier.verifyNotNull(username, "Username cannot be null.");
        this.kerberos = false; // default value of false

        // Prune the whitespace after and before
        this.username = username.trim();

        // If someone passes in a String with just whitespace "" this should
        // be converted to an IllegalArgumentException
        Verifier.verifyArgument(this.username.length() > 0, "Username cannot be an empty string."); 
	}

	/**
	 * The authenticator may be null. The stored name is trimmed.
	 */
	public UsernamePrincipal(String username, LDAPAuthenticator authenticator, boolean kerberos) {
		Verifier.verifyNotNull(username, "Username cannot be null.");
		Verifier.verifyArgument(username.trim().length() > 0, "Username cannot be an empty string."); 

        this.username = username.trim();
        this.authenticator = authenticator;
        this.kerberos = kerberos;
	}

	public String getName() {
		return username;
	}

	public String toString() {
		return "UsernamePrincipal: " + username;
	}

	public boolean equals(Object o) {
		if (!(o instanceof UsernamePrincipal)) {
			return false;
		}

		UsernamePrincipal arg = (UsernamePrincipal) o;
		// Farms are compared only when both principals have an authenticator. A principal without
		// one equals any principal of the same name.
		if (this.authenticator != null && arg.authenticator != null) {
			return username.equals(arg.username) && this.authenticator.getFarm().equals(arg.authenticator.getFarm());
		}
		else {
			return username.equals(arg.username);
		}
	}

	public int hashCode() {
		// The username alone, as a principal without an authenticator equals one with it.
		return username.hashCode();
	}

	public LDAPAuthenticator getAuthenticator() {
		return authenticator;
	}

    public boolean isKerberos() {
        return kerberos;
    }

}
