package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.security.authentication.SubjectUtil;
import com.ixravio.management.service.ldap.ServerProperties;
import com.ixravio.management.service.ldap.auth.AuthenticationRequest;
import com.ixravio.management.service.ldap.auth.InvalidCredentialsException;
import com.ixravio.management.service.ldap.auth.LDAPAuthenticator;
import com.ixravio.management.util.InterruptTask;
import com.ixravio.management.util.Scheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Holds one cached directory context per server URL and re-binds it when the current user's
 * principal changes. Fields are read and replaced without locking.
 */
public class ServerEntry {

	/**
	 * Logging for the class.
	 */
	private static final Logger logger = ManagementLogger
			.getLogger("com.ixravio.management.service.impl.ldap");

	/**
	 * The server URL.
	 */
	private final String url;

	/**
	 * The server properties.
	 */
	private final LDAPServerProperties props;

	/**
	 * The authenticator to use to authenticate users against the directory.
	 */
	private final LDAPAuthenticator authenticator;

	/**
	 * A cached copy of the request context to this server.
	 */
	private InitialDirContext rootContext = null;

	/**
	 * The principal the cached context is currently authenticated as.
	 */
	private Principal contextAuthenticationPrincipal = null;

	/**
	 * Constructs a new ServerEntry for the given URL.
	 * 
	 * @param url
	 *            the URL for this entry.
	 */
	public ServerEntry(LDAPAuthenticator authenticator, String url)
			throws NamingException {
		this.url = url;
		this.authenticator = authenticator;

		// Make a new connection to the server
		rootContext = createContext(url);
		// The constructor throws if the first connection fails, so props is never null. Its
		// initial contents come from the unauthenticated context.
		props = new LDAPServerProperties(rootContext);
	}

	public ServerProperties getProperties() {
		return props;
	}

	/**
	 * Initializes this ServerEntry's cached connection to the server.
	 * 
	 * @exception NamingException
	 *                if an error occurs making the server connection.
	 */
	private void initializeContext() throws NamingException {
		// Check if we need to create a new context
		if (rootContext == null) {

			// Make a new connection to the server
			rootContext = createContext(url);
			// A freshly created context is not bound to anyone, so the principal is cleared to
			// force getContext to authenticate again.
			contextAuthenticationPrincipal = null;

			// Load the server properties if not done yet
			if (!props.isConfigured()) {
				// Properties are loaded only once. A configured props object is kept across
				// reconnects and is only reloaded after an access error in getContext.
				props.initialize(rootContext);
			}
		}
	}

	/**
	 * Cleans this ServerEntry's cached copy of the connection to the server.
	 */
	public void reset() {

		// If we have a cached context
		if (rootContext != null) {

			// Close it
			discardContext(rootContext);
		}
	}

	/**
	 * Cleans this ServerEntry's cached copy of the connection to the server
	 * (but only if the given context is the currently cached context).
	 * 
	 * @param ctx
	 *            the context to discard.
	 */
	public void discardContext(DirContext ctx) {

		// If the context to discard is actually currently cached
		if (rootContext == ctx) {
			try {
				rootContext.close();
			} catch (NamingException e) {
				logger.logp(Level.WARNING, "ServerEntry", "discardContext",
						"Error closing LDAP connection to " + url, e);
			}
			// These are cleared even when close fails, so the next getContext always opens a new
			// connection.
			rootContext = null;
			contextAuthenticationPrincipal = null;
		}
	}

	/**
	 * Returns a connection to this ServerEntry's directory server.
	 * 
	 * @return a connection to this ServerEntry's directory server.
	 * @exception NamingException
	 *                if an error occurs connecting to the server.
	 * @exception InvalidCredentialsException
	 *                if the credentials were invalid.
	 */
	public InitialDirContext getContext() throws NamingException,
			InvalidCredentialsException {

		// Get the current user
		Principal desiredPrincipal = SubjectUtil.getUserPrincipal(
				SubjectUtil.getSubject(), authenticator);

		// If we have an authenticated context but no current user
		if ((desiredPrincipal == null) && (contextAuthenticationPrincipal != null)) {

			// Close it
			discardContext(rootContext);
		}

		// If we don't have a context yet
		if (rootContext == null) {

			// Make a new connection to the server
			initializeContext();
		}

		// If the connection is not authenticated as the current user
		if ((desiredPrincipal != null)
				&& !desiredPrincipal.equals(contextAuthenticationPrincipal)) {

			// Authenticate the connection as the current user
			AuthenticationRequest authRequest = authenticator
					.getAuthenticationRequest(props);
			// Interrupts this thread after 120000 ms (two minutes), so a bind that hangs does not
			// block the caller indefinitely.
			Object cancelToken = Scheduler.schedule(new InterruptTask(
					Thread.currentThread()), 120000L);
			try {
				authRequest.perform(rootContext);
			} catch (InvalidCredentialsException e) {
				// A refused bind leaves the connection holding the refused credentials, so it is
				// dropped and the next caller binds a new one as itself.
				discardContext(rootContext);
				throw e;
			} catch (NamingException e) {
				// An exception is rethrown only if authentication did not finish. Otherwise it is
				// logged and the bind is treated as successful.
				if (!authRequest.requestCompleted()) {
					throw e;
				}
				// else, authentication succeeded. there must have been an additional error:
				logger
						.logp(
								Level.WARNING,
								"ServerEntry",
								"getContext",
								"Error thrown while authenticating connection "
										+ "(but authentication succeeded?).",
								e);
			} finally {
				// If cancelling fails, the interrupt may already have fired. Clearing the
				// interrupt flag keeps it from reaching the caller's later blocking calls.
				if (!Scheduler.cancelTask(cancelToken)) {
					Thread.interrupted();
				}
				// This runs before any rethrow, so a broken connection is dropped and the next
				// call reconnects.
				if (authRequest.connectionFailed()) {
					discardContext(rootContext);
				}
			}

			// If the request did not complete, the credentials were not accepted
			if (!authRequest.requestCompleted()) {
				// Reached when perform returned normally without completing the request.
				throw new InvalidCredentialsException(logger,
						"Failed to authenticate connection for unknown reason.");
			}

			// If the connection was in an error state
			if (props.hasAccessError()) {

				// Reload the properties
				props.initialize(rootContext);
			}

			// Remember who we've authenticated to
			contextAuthenticationPrincipal = desiredPrincipal;
		}

		// Return the authenticated context
		return rootContext;
	}

	/**
	 * Creates a connection to the given LDAP server.
	 * 
	 * @param url
	 *            the URL of the LDAP server to create the connection to.
	 */
	private static InitialDirContext createContext(String url)
			throws NamingException {

		// For unit test mode, support a URL to an embedded OpenDS server instance
		if (url.startsWith("ldaptest://")) {
			// The embedded test server is loaded by reflection, so this class has no compile-time
			// dependency on it. A missing test fragment surfaces as a NamingException.
			try {
				@SuppressWarnings("unchecked")
				Class cls = Class
						.forName("com.ixravio.management.test.opends.EmbeddedServerManager");
				Method method = cls.getMethod("connect", new Class[] { String.class });
				return (InitialDirContext) method.invoke(null, new Object[] { url });
			} catch (InvocationTargetException e) {
				// The connector's own NamingException is unwrapped so callers see it directly. Any
				// other cause is wrapped.
				if (e.getCause() instanceof NamingException) {
					throw (NamingException) e.getCause();
				}
				NamingException ne = new NamingException(e.getMessage());
				ne.initCause(e);
				throw ne;
			} catch (ClassNotFoundException e) {
				NamingException ne = new NamingException(
						"Can't find EmbeddedServerManager from management-core test fragment");
				ne.initCause(e);
				throw ne;
			} catch (Exception e) {
				NamingException ne = new NamingException(e.getMessage());
				ne.initCause(e);
				throw ne;
			}
		}

		// Make the connection to the server
		Object cancelToken = Scheduler.schedule(new InterruptTask(Thread
				.currentThread()), 30000L);
		// 30000 ms (30 s) limit on opening the connection, with the same interrupt and clear
		// pattern as the bind in getContext.
		try {
			Hashtable<String, Object> environment = LDAPContextFactory
					.createBasicEnvironment(url);

			/* Specify that we don't want to automatically follow referrals.
			 */
			environment.put(Context.REFERRAL, "throw");

			/* Make nTSecurityDescriptor binary so that the provider does not
			 * decode it as a string.
			 */
			environment.put("java.naming.ldap.attributes.binary", "nTSecurityDescriptor");
			// With REFERRAL set to "throw", JNDI raises a ReferralException instead of following
			// referrals to another server.
			return LDAPContextFactory.createNewContext(environment);
		} finally {
			if (!Scheduler.cancelTask(cancelToken)) {
				Thread.interrupted();
			}
		}
	}
}
