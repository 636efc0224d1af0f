/*
 * Stand-in for a directory server's SASL DIGEST-MD5 bind, which UnboundID's in-memory directory
 * lacks: the JDK's DIGEST-MD5 SASL server checks the client's digest against the userPassword of
 * the entry that the authentication ID names.
 */
package com.ixravio.stubs.directory;

import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.util.Collections;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class DigestMD5BindHandler extends SaslBindHandler {

    private final String serverName;

    /**
     * @param serverName the host name the clients connect to, also the digest realm
     */
    public DigestMD5BindHandler(String serverName) {
        super("DIGEST-MD5");
        this.serverName = serverName;
    }

    @Override
    protected SaslServer createServer(final InMemoryRequestHandler handler) throws SaslException {
        return Sasl.createSaslServer("DIGEST-MD5", "ldap", serverName, Collections.<String, Object>emptyMap(),
                callbacks -> {
                    String user = null;
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            user = ((NameCallback) callback).getDefaultName();
                        } else if (callback instanceof RealmCallback) {
                            RealmCallback realm = (RealmCallback) callback;
                            realm.setText(realm.getDefaultText());
                        } else if (callback instanceof PasswordCallback) {
                            Entry entry;
                            try {
                                entry = user == null ? null : handler.getEntry(user);
                            } catch (LDAPException e) {
                                throw new IOException(e);
                            }
                            if (entry != null && entry.hasAttribute("userPassword")) {
                                ((PasswordCallback) callback).setPassword(entry.getAttributeValue("userPassword").toCharArray());
                            }
                        } else if (callback instanceof AuthorizeCallback) {
                            AuthorizeCallback authorize = (AuthorizeCallback) callback;
                            authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                        }
                    }
                });
    }

    @Override
    protected DN boundDN(SaslServer server) throws LDAPException {
        return new DN(server.getAuthorizationID());
    }
}
