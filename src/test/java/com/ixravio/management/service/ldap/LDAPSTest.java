/*
 * Starts an in-memory directory whose only listener is LDAPS on the loopback address, using a
 * server certificate from a PKCS12 key store. A farm on the ldaps URL then reads the server
 * properties, which works only if the TLS handshake succeeds.
 */
package com.ixravio.management.service.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.test.TestDirectory;
import com.ixravio.management.test.opends.EmbeddedServerManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A farm on ldaps:// trusts the directory's certificate through the bundled trust store. The
 * directory's LDAPS listener uses the key store in stubs/.
 */
public class LDAPSTest {

    private static InMemoryDirectoryServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The key store is of type PKCS12 and the certificate alias is localhost, the host name
        // the farm's URL uses.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager("stubs/ldaps-keystore.p12", "ldaps-stub".toCharArray(), "PKCS12",
                "localhost"), null);
        InMemoryDirectoryServerConfig config = TestDirectory.config();
        // setListenerConfigs replaces the default listeners, so LDAPS is the only one open. Port 0
        // lets the system pick a free port, which is read back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
                ssl.createSSLServerSocketFactory(), null));
        server = EmbeddedServerManager.start(config);
    }

    @AfterClass
    public static void stop() {
        server.shutDown(true);
    }

    @Test
    public void readsPropertiesOverLDAPS() throws Exception {
        // The ldaps scheme makes the farm connect over TLS.
        LDAPFarm farm = LDAPFarm.getInstanceByURL("ldaps://localhost:" + server.getListenPort());
        ServerProperties properties = farm.getServerProperties();
        // The test expects the same configured properties as over plain LDAP.
        assertTrue(properties.isConfigured());
        assertEquals(TestDirectory.MANAGEMENT_DN, properties.getSystemManagementDN());
    }
}
