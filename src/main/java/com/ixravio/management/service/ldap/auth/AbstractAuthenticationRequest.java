package com.ixravio.management.service.ldap.auth;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.ldap.LDAPRequest;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Abstract LDAPRequest for LDAP Authentication.
 * 
 * This class deals with process of setting up and reverting JNDI envinronment
 * properties in order to successfully accommodate the various authentication
 * methods.
 */
abstract class AbstractAuthenticationRequest implements LDAPRequest<Object>, AuthenticationRequest {

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.impl.ldap.auth");
    private final boolean restorePrevious;
    private boolean connectionFailed = false;
    private boolean requestCompleted = false;

    /**
     * Constructor
     * 
     * @param restorePrevious
     *            true if the JNDI environment should be reverted to its prior
     *            state, false otherwise.
     */
    protected AbstractAuthenticationRequest(boolean restorePrevious) {
        this.restorePrevious = restorePrevious;
    }

    /**
     * Modify the JNDI environment in preparation for this Authentication
     * request.
     * 
     * @param context
     *            the DirContext to manipulate.
     * @throws NamingException
     *             when something goes wrong.
     */
    protected abstract void prepare(DirContext context) throws NamingException;

    /**
     * Revert the environment to its original state.
     * 
     * @param context
     *            the DirContext to manipulate
     * @param previous
     *            the prior environment settings
     * @throws NamingException
     *             when something goes wrong.
     */
    protected abstract void revert(DirContext context, Hashtable<?, ?> previous) throws NamingException;

    /**
     * Whether or not the connection failed.
     */
    public boolean connectionFailed() {
        return this.connectionFailed;
    }

    /**
     * Whether or not the request completed.
     */
    public boolean requestCompleted() {
        return this.requestCompleted;
    }

    /**
     * Perform the request on the given context. This method will prepare the
     * context for this authentication request, attempt to perform an operation,
     * and then revert the environment to its prior state if requested.
     * 
     * The operation that this method will perform is a query for the
     * supportedLDAPVersion attribute of the root entry.
     * 
     * @param target
     *            the DirContext to manipulate and use for the request
     * @throws NamingException
     *             when something goes wrong
     * @throws InvalidCredentialsException
     *             when the credentials were bogus
     * @return null
     */
    public Object perform(DirContext target) throws InvalidCredentialsException, NamingException {
        // Both flags are reset first, so a reused request reports only the outcome of this call.
        this.connectionFailed = false;
        this.requestCompleted = false;
        Hashtable<?, ?> oldEnvironment = null;
        NamingException exception = null;
        boolean credentialsInvalid = false;
        try {
            // Read before prepare changes anything. It is handed to revert as the prior settings,
            // and stays null if this call throws.
            oldEnvironment = target.getEnvironment();
            prepare(target);
            // if this succeeds, we are authenticated.
            target.getAttributes("", new String[] { "supportedLDAPVersion" });
            this.requestCompleted = true;
        } catch (AuthenticationException e) {
            // we couldn't bind, credentials must be bogus
            exception = e;
            // A refused bind still counts as completed: the connection worked and only the
            // credentials failed. The environment is therefore reverted, and connectionFailed
            // stays false.
            credentialsInvalid = true;
            this.requestCompleted = true;
        } catch (NamingException e) {
            // Any other naming error leaves requestCompleted false, so revert is skipped and the
            // connection is marked as failed.
            connectionFailed = true;
            exception = e;
        }
        // The requestCompleted guard also keeps revert from running when getEnvironment threw and
        // oldEnvironment is still null.
        if (this.restorePrevious && this.requestCompleted) {
            // revert the request.
            try {
                revert(target, oldEnvironment);
            } catch (NamingException e) {
                connectionFailed = true;
                // The first error wins. A revert failure is reported only when the request itself
                // raised nothing.
                if (exception == null) {
                    exception = e;
                }
            }
        }
        // Bad credentials take precedence over any revert failure, which is then dropped.
        if (credentialsInvalid) {
            throw new InvalidCredentialsException(logger, "Bad Credentials", exception);
        } else if (exception != null) {
            throw exception;
        }
        return null;
    }

    /**
     * Reverts a single setting of the JNDI environment.
     * 
     * @param context
     *            the DirContext to manipulate
     * @param previous
     *            the previous state of the environment
     * @param keyName
     *            the name of the setting to manipulate
     * @throws NamingException
     *             when something goes wrong
     */
    protected void revertEnvironmentSetting(DirContext context, Hashtable<?, ?> previous, String keyName)
            throws NamingException {
        // A key that was absent before the request is removed rather than set, so the context ends
        // up without it again.
        Object prevValue = previous.get(keyName);
        if (prevValue == null) {
            context.removeFromEnvironment(keyName);
        } else {
            context.addToEnvironment(keyName, prevValue);
        }
    }
}
