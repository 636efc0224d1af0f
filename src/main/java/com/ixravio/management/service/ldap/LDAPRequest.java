package com.ixravio.management.service.ldap;

import com.ixravio.management.service.NamingServiceException;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Interface between the LDAP common code and the request organization.
 * 
 */
public interface LDAPRequest<T> {

    /**
     * Perform this request on the server for the given DirContext
     * @param ctx the context of the server to use
     * @return the result of the request
     * @throws NamingServiceException
     * @throws NamingException
     */
    public abstract T perform(DirContext ctx) throws NamingServiceException, NamingException;

    /**
     * Returns true when the connection has failed by some metric and a
     * retry seems appropriate, otherwise returns false. This method only has
     * meaning after perform has been called at least once.
     * @return true if the connection failed
     */
    public abstract boolean connectionFailed();

    /**
     * Returns true if this request is acceptable as complete and does not need a retry on
     * another server.
     * @return true if the request is complete
     */
    public abstract boolean requestCompleted();
}
