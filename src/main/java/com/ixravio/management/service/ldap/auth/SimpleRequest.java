package com.ixravio.management.service.ldap.auth;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * LDAPRequest to authenticate using simple authentication.
 */
class SimpleRequest extends AbstractAuthenticationRequest {

    private final String username;
    private final String password;

    /**
     * Construct a new request.
     * 
     * @param username
     *            the username to use
     * @param password
     *            the associated password
     * @param restorePrevious
     *            whether or not the environment should be reverted.
     */
    public SimpleRequest(String username, String password, boolean restorePrevious) {
        super(restorePrevious);
        this.username = username;
        this.password = password;
    }

    @Override
    protected void prepare(DirContext context) throws NamingException {
        // A simple bind with a name but no password is an unauthenticated bind, which a server may
        // accept without checking anything. Throwing AuthenticationException makes perform report
        // bad credentials: the request counts as completed and the connection as not failed.
        if (password == null || password.length() == 0) {
            // a simple bind without a password is an unauthenticated bind
            throw new AuthenticationException("A password is required for simple authentication");
        }
        context.addToEnvironment(Context.SECURITY_PRINCIPAL, username);
        context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
        context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
    }

    @Override
    protected void revert(DirContext context, Hashtable<?, ?> previous) throws NamingException {
        // Mirrors the three keys set in prepare. If prepare rejected the password, nothing was
        // changed, and restoring from the prior settings leaves the context as it was.
        revertEnvironmentSetting(context, previous, Context.SECURITY_PRINCIPAL);
        revertEnvironmentSetting(context, previous, Context.SECURITY_CREDENTIALS);
        revertEnvironmentSetting(context, previous, Context.SECURITY_AUTHENTICATION);
    }
}
