package com.ixravio.management.service.kerberos;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password callbacks of the Kerberos login module with fixed credentials.
 */
class KerberosCallback implements CallbackHandler {

    /**
     * The principal name to log in as.
     */
    private final String username;

    /**
     * The password of the principal.
     */
    private final String password;

    /**
     * Creates a handler that answers with the given credentials.
     * 
     * @param username the principal name
     * @param password the password
     */
    KerberosCallback(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * {@inheritDoc}
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
