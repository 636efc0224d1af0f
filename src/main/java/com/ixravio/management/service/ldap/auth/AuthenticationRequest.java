package com.ixravio.management.service.ldap.auth;

import com.ixravio.management.service.ldap.LDAPRequest;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Interface for AuthenticationRequests.
 * 
 * Each AuthenticationRequest should be able to check whether or not the
 * connection has ``failed'' and should be killed as well as whether or not the
 * request has completed.
 */
public interface AuthenticationRequest extends LDAPRequest<Object> {

    /**
     * Determines if the connection has ``failed'' and should be killed.
     * 
     * @return true if the connection has failed, false otherwise
     */
    boolean connectionFailed();

    /**
     * Determines if the request has completed.
     * 
     * The method should return true even if the credentials are bogus but the
     * connection is good.
     * 
     * @return true if the request has completed, false otherwise
     */
    boolean requestCompleted();

    /**
     * Authenticate with the given {@link DirContext}.
     * 
     * @param target
     *            the context to use for the operation.
     * @throws InvalidCredentialsException
     *             when the credentials are invalid.
     * @throws NamingException
     *             when an error occurs
     */
    Object perform(DirContext target) throws InvalidCredentialsException, NamingException;
}
