/*
 * Stand-in for a directory server's SASL bind support, which UnboundID's in-memory directory lacks
 * for DIGEST-MD5 and GSSAPI: a bind handler that runs the exchange through the JDK's
 * javax.security.sasl server for one mechanism, keeping the exchange of each connection between
 * its bind requests.
 */
package com.ixravio.stubs.directory;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.List;

import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public abstract class SaslBindHandler extends InMemorySASLBindHandler {

    private final String mechanism;

    protected SaslBindHandler(String mechanism) {
        this.mechanism = mechanism;
    }

    @Override
    public String getSASLMechanismName() {
        return mechanism;
    }

    /**
     * Creates the JDK's SASL server for a new exchange on a connection.
     */
    protected abstract SaslServer createServer(InMemoryRequestHandler handler) throws SaslException;

    /**
     * Gives the next challenge of the exchange.
     */
    protected byte[] evaluate(SaslServer server, byte[] response) throws SaslException {
        return server.evaluateResponse(response);
    }

    /**
     * The DN the connection is bound as once the exchange is complete.
     */
    protected abstract DN boundDN(SaslServer server) throws LDAPException;

    @Override
    public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
            ASN1OctetString credentials, List<Control> controls) {
        String key = SaslBindHandler.class.getName() + "." + mechanism;
        SaslServer server = (SaslServer) handler.getConnectionState().get(key);
        try {
            if (server == null) {
                server = createServer(handler);
                handler.getConnectionState().put(key, server);
            }
            byte[] challenge = evaluate(server, credentials == null ? new byte[0] : credentials.getValue());
            ASN1OctetString serverCredentials = challenge == null ? null : new ASN1OctetString(challenge);
            if (!server.isComplete()) {
                return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
                        serverCredentials);
            }
            handler.getConnectionState().remove(key);
            handler.setAuthenticatedDN(boundDN(server));
            return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, serverCredentials);
        } catch (SaslException | LDAPException e) {
            handler.getConnectionState().remove(key);
            return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.getMessage(), null, null, null);
        }
    }
}
