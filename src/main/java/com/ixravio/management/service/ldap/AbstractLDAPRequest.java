package com.ixravio.management.service.ldap;

import com.ixravio.management.service.NamingServiceException;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Represents a request against an LDAP server. Implementors should override the
 * doWork method to perform the request against the servers context. Once
 * completed {@link #requestCompleted()} returns <code>true</code>;
 * {@link #connectionFailed()} returns <code>true</code> if a connection
 * failure has been observed.
 * 
 */
public abstract class AbstractLDAPRequest<T> implements LDAPRequest<T> {

    /**
     * Flag used to indicate whether this request has completed processing.
     */
    private boolean requestCompleted = false;

    /**
     * Flag used to indicate whether the connection failed during the request.
     */
    private boolean connectionFailed = false;

    /**
     * Does work for which the connection is necessary.
     * 
     * @param context the context against which the work will be done.
     * @return T the result of this request.
     * @throws NamingServiceException in case of naming service failures.
     * @throws NamingException in case of any naming failures.
     */
    protected abstract T doWork(DirContext context)
        throws NamingServiceException, NamingException;

    /**
     * {@inheritDoc}
     */
    public boolean connectionFailed() {
        return connectionFailed;
    }

    /**
     * {@inheritDoc}
     */
    public T perform(DirContext context) throws NamingServiceException,
            NamingException {

        // The failure flag is reset on each attempt, so it reflects only the latest call.
        // requestCompleted is never reset, so once it is true it stays true.
        connectionFailed = false;
        try {
            T result = doWork(context);
            requestCompleted = true;

            return result;
        } catch (CommunicationException e) {
            connectionFailed = true;
            throw e;
        } catch (NamingServiceException e) {
            // A NamingServiceException counts as completion. A CommunicationException only marks
            // the connection as failed. Any other NamingException leaves both flags unchanged.
            requestCompleted = true;
            throw e;
        } catch (IndexOutOfBoundsException e) {
            // an IndexOutOfBoundsException from LdapName.getPrefix is treated
            // as a closed connection

            StackTraceElement ste = e.getStackTrace()[0];
            // Only the topmost stack frame is checked. An IndexOutOfBoundsException from anywhere
            // else is rethrown unchanged.
            if (ste.getClassName().equals("javax.naming.ldap.LdapName") //$NON-NLS-1$
                    && ste.getMethodName().equals("getPrefix")) { //$NON-NLS-1$
                connectionFailed = true;
                CommunicationException result =
                        new CommunicationException("Connection closed."); //$NON-NLS-1$
                // The original exception is kept as the cause of the synthesized
                // CommunicationException.
                result.initCause(e);
                throw result;
            }

            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean requestCompleted() {
        return requestCompleted;
    }
}
