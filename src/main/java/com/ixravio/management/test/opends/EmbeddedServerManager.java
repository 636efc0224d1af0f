package com.ixravio.management.test.opends;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.impl.ldap.LDAPContextFactory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Embedded test directory for <code>ldaptest://host:port</code> URLs, standing in for an embedded
 * OpenDS server. The first connection to a URL starts an in-memory directory listening on that
 * host and port, loaded with the ixravio schema and the base tree shipped beside this class; it
 * keeps running for the life of the JVM.
 */
public class EmbeddedServerManager {

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.test");

    /**
     * The naming context of the embedded directory.
     */
    public static final String BASE_DN = "dc=ixravio,dc=test";

    /**
     * The extension an OpenDS server advertises, which makes the directory type read as "ODS".
     */
    private static final String OPENDS_EXTENSION = "1.3.6.1.4.1.26027.1.6.1";

    /**
     * The running directories, keyed by "host:port".
     */
    private static final Map<String, InMemoryDirectoryServer> servers = new HashMap<String, InMemoryDirectoryServer>();

    /**
     * Connects to the embedded directory of the given URL, starting it on first use.
     * 
     * @param url the <code>ldaptest://host:port</code> URL
     * @return a context connected to the directory
     * @throws NamingException if the directory can't be started or reached
     */
    public static synchronized InitialDirContext connect(String url) throws NamingException {
        URI uri = URI.create(url);
        String hostPort = uri.getHost() + ":" + uri.getPort();
        if (!servers.containsKey(hostPort)) {
            try {
                InMemoryDirectoryServerConfig config = createConfig();
                config.setCustomRootDSEAttributes(
                    Collections.singletonList(new Attribute("supportedExtension", OPENDS_EXTENSION)));
                config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                    "ldap", InetAddress.getByName(uri.getHost()), uri.getPort(), null));
                servers.put(hostPort, start(config));
            } catch (Exception e) {
                logger.logp(Level.WARNING, "EmbeddedServerManager", "connect", "Could not start directory at " + url, e);
                NamingException ne = new NamingException("Could not start the embedded directory at " + url);
                ne.initCause(e);
                throw ne;
            }
        }
        return LDAPContextFactory.createNewContext(LDAPContextFactory.createBasicEnvironment("ldap://" + hostPort));
    }

    /**
     * Creates the configuration of an in-memory directory for the naming context, holding the
     * schema; the caller adds its listeners.
     * 
     * @return the configuration
     * @throws LDAPException if the configuration can't be set up
     * @throws LDIFException if the schema is malformed
     * @throws IOException if the schema can't be read
     */
    public static InMemoryDirectoryServerConfig createConfig() throws LDAPException, LDIFException, IOException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(loadSchema());
        return config;
    }

    /**
     * Starts an in-memory directory from a configuration made by {@link #createConfig()}, loaded
     * with the base tree.
     * 
     * @param config the configuration
     * @return the running directory
     * @throws LDAPException if the directory can't be started
     * @throws LDIFException if the base tree is malformed
     * @throws IOException if the base tree can't be read
     */
    public static InMemoryDirectoryServer start(InMemoryDirectoryServerConfig config)
            throws LDAPException, LDIFException, IOException {
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        InputStream base = EmbeddedServerManager.class.getResourceAsStream("base.ldif");
        try {
            server.importFromLDIF(true, new LDIFReader(base));
        } finally {
            base.close();
        }
        server.startListening();
        logger.logp(Level.INFO, "EmbeddedServerManager", "start", "Embedded directory listening on port " + server.getListenPort());
        return server;
    }

    /**
     * The standard schema together with the ixravio directory schema shipped with the library, in
     * one subschema entry that can be modified over LDAP.
     */
    private static Schema loadSchema() throws LDAPException, LDIFException, IOException {
        Entry schema = Schema.getDefaultStandardSchema().getSchemaEntry().duplicate();
        LDIFReader reader = new LDIFReader(EmbeddedServerManager.class.getResourceAsStream("/schema/ixravio-schema.ldif"));
        try {
            Entry ixravio = reader.readEntry();
            schema.addAttribute(ixravio.getAttribute("attributeTypes"));
            schema.addAttribute(ixravio.getAttribute("objectClasses"));
        } finally {
            reader.close();
        }
        return new Schema(schema);
    }
}
