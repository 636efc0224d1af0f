package com.ixravio.management.security.authentication;

import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.auth.LDAPAuthenticator;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Provides an easier way to perform common operations on Subjects.
 */
public class SubjectUtil {

	/**
	 * Returns the UsernamePrincipal from the given subject.
	 */
	public static String getUsername(Subject subject) {
		// With several username principals, the one returned depends on set iteration order.
		// Throws SecurityException when there is none.
		Set<UsernamePrincipal> usernames = subject.getPrincipals(UsernamePrincipal.class);

		Iterator<UsernamePrincipal> it = usernames.iterator();
		if (it.hasNext()) {
			return it.next().getName();
		}
		throw new SecurityException("No username in subject!");
	}

	/**
	 * Returns the UsernamePrincipal from the given subject for the given
	 * LDAPAuthenticator by first attempting to return one associated with the
	 * authenticator and second attempting to return a UsernamePrincipal without
	 * an authenticator.
	 */
	public static UsernamePrincipal getUserPrincipal(Subject subject, LDAPAuthenticator authenticator) {
		// Null subject gives null here, whereas the other lookups in this class dereference it.
		if (subject == null) {
			return null;
		}

		Set<UsernamePrincipal> usernames = subject.getPrincipals(UsernamePrincipal.class);

		UsernamePrincipal fallback = null;
		Iterator<UsernamePrincipal> it = usernames.iterator();
		while (it.hasNext()) {
			UsernamePrincipal candidate = it.next();
			// Authenticators are matched by identity, not equals. An exact match wins at once;
			// otherwise the last principal without an authenticator is returned, or null.
			if (candidate.getAuthenticator() == authenticator) {
				return candidate;
			}
			else if (candidate.getAuthenticator() == null) {
				fallback = candidate;
			}
		}

		return fallback;
	}

	/**
	 * Returns the PasswordCredential from the given subject.
	 */
	public static String getPassword(Subject subject) {
		// With several credentials, the one returned depends on set iteration order.
		Set<PasswordCredential> passwords = subject.getPrivateCredentials(PasswordCredential.class);
		Iterator<PasswordCredential> it = passwords.iterator();
		if (it.hasNext()) {
			return it.next().getPassword();
		}
		throw new SecurityException("No password in subject!");
	}

	/**
	 * Returns the PasswordCredential from the given subject that matches the
	 * parameter principal
	 */
	public static String getPasswordForPrincipal(Subject subject, Principal principal) {
		Set<PasswordCredential> passwords = subject.getPrivateCredentials(PasswordCredential.class);
		Iterator<PasswordCredential> it = passwords.iterator();
		while (it.hasNext()) {
			PasswordCredential cred = it.next();
			// Credentials without a principal never match. UsernamePrincipal equality ignores
			// farms unless both sides have an authenticator.
			if (cred.getPrincipal() != null && cred.getPrincipal().equals(principal)) {
				return cred.getPassword();
			}
		}
		throw new SecurityException("No password in subject!");
	}

	/**
	 * Returns the Subject currently associated with this thread. If there is no
	 * Subject or an anonymous one, return null instead, otherwise returns the
	 * logged-in Subject.
	 */
	public static Subject getSubject() {
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject == null) {
			return null;
		}
		// A subject counts as logged in only if it holds both a username principal and a password
		// credential.
		if (subject.getPrincipals(UsernamePrincipal.class).isEmpty()
				|| subject.getPrivateCredentials(PasswordCredential.class).isEmpty()) {
			return null;
		}
		return subject;
	}

    /** Adds the given username and password to the given subject */
    public static void addToSubject(Subject targetSubject, String username, String password) {
        // UsernamePrincipal trims the name and rejects null or blank names. The credential is
        // bound to the same principal so getPasswordForPrincipal can find it. A read-only subject
        // throws IllegalStateException on add.
        UsernamePrincipal principal = new UsernamePrincipal(username);
        targetSubject.getPrincipals().add(principal);
        targetSubject.getPrivateCredentials().add(new PasswordCredential(password, principal));
    }

	/**
	 * Get a list of the {@link LDAPFarm}s under which the current Subject has
	 * been authenticated.
	 */
	public static LDAPFarm[] getFarms() {
		// Requires a bound subject and an authenticator on every UsernamePrincipal. The array
		// order follows set iteration.
		Subject subject = Subject.getSubject(AccessController.getContext());
		Set<UsernamePrincipal> set = subject.getPrincipals(UsernamePrincipal.class);
		int index = 0;
		LDAPFarm[] farms = new LDAPFarm[set.size()];
		for (UsernamePrincipal principal : set) {
			farms[index++] = principal.getAuthenticator().getFarm();
		}
		return farms;
	}

	/**
	 * Get the UserPrincipal associated with the primary farm. If the logged-in
	 * subject for some reason only has bindings to non-primary farms, then null
	 * is returned.
	 */
	public static UsernamePrincipal getPrincipalByPrimaryFarm() {
		LDAPFarm primaryFarm = LDAPFarm.getPrimaryFarm();
		Subject subject = Subject.getSubject(AccessController.getContext());
		// Requires a bound subject. Principals without an authenticator are skipped.
		for (UsernamePrincipal principal : subject.getPrincipals(UsernamePrincipal.class)) {
			LDAPAuthenticator authenticator = principal.getAuthenticator();
			if (authenticator == null)
				continue;
			if (authenticator.getFarm().equals(primaryFarm)) {
				return principal;
			}
		}
		return null;
	}

}
