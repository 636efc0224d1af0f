package com.ixravio.management.service.ldap.auth;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * LDAPRequest to authenticate using the DigestMD5 SASL mechanism.
 */
class DigestMD5Request extends AbstractAuthenticationRequest {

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
    public DigestMD5Request(String username, String password, boolean restorePrevious) {
        super(restorePrevious);
        this.username = username;
        this.password = password;
    }

    /**
     * Sets the principal, the password and the DIGEST-MD5 SASL mechanism. The bind itself happens
     * on the next operation in perform.
     */
    @Override
    protected void prepare(DirContext context) throws NamingException {
        context.addToEnvironment(Context.SECURITY_PRINCIPAL, username);
        context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
        context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
    }

    /**
     * Restores exactly the three keys that prepare sets. A key added to prepare must also be added
     * here.
     */
    @Override
    protected void revert(DirContext context, Hashtable<?, ?> previous) throws NamingException {
        revertEnvironmentSetting(context, previous, Context.SECURITY_PRINCIPAL);
        revertEnvironmentSetting(context, previous, Context.SECURITY_CREDENTIALS);
        revertEnvironmentSetting(context, previous, Context.SECURITY_AUTHENTICATION);
    }
}
