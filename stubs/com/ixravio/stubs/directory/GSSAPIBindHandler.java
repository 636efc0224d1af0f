/*
 * Stand-in for a directory server's SASL GSSAPI (Kerberos) bind, which UnboundID's in-memory
 * directory lacks: the JDK's GSSAPI SASL server accepts the client's service ticket, running under
 * a login of the directory's service principal from a keytab.
 */
package com.ixravio.stubs.directory;

import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;

import java.io.File;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class GSSAPIBindHandler extends SaslBindHandler {

    private final String serverName;

    private final Subject service;

    /**
     * Logs the service principal in from its keytab.
     * 
     * @param serverName the host name the clients connect to, as in ldap/serverName
     * @param principal the service principal, ldap/serverName@REALM
     * @param keytab the keytab holding the service principal's key
     */
    public GSSAPIBindHandler(String serverName, final String principal, final File keytab) throws LoginException {
        super("GSSAPI");
        this.serverName = serverName;
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getAbsolutePath());
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        service = new Subject();
        new LoginContext("directory", service, null, configuration).login();
    }

    private <T> T asService(PrivilegedExceptionAction<T> action) throws SaslException {
        try {
            return Subject.doAs(service, action);
        } catch (PrivilegedActionException e) {
            throw (SaslException) e.getException();
        }
    }

    @Override
    protected SaslServer createServer(InMemoryRequestHandler handler) throws SaslException {
        return asService(() -> Sasl.createSaslServer("GSSAPI", "ldap", serverName, Collections.<String, Object>emptyMap(),
                callbacks -> {
                    for (javax.security.auth.callback.Callback callback : callbacks) {
                        if (callback instanceof AuthorizeCallback) {
                            AuthorizeCallback authorize = (AuthorizeCallback) callback;
                            authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                        }
                    }
                }));
    }

    @Override
    protected byte[] evaluate(final SaslServer server, final byte[] response) throws SaslException {
        return asService(() -> server.evaluateResponse(response));
    }

    /**
     * The Kerberos principal, as cn=principal.
     */
    @Override
    protected DN boundDN(SaslServer server) {
        return new DN(new RDN("cn", server.getAuthorizationID()));
    }
}
