package com.ixravio.management.test;

import com.ixravio.management.test.opends.EmbeddedServerManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

/**
 * Directories for the tests, all on loopback: the embedded test directory behind an
 * <code>ldaptest://</code> URL, and in-memory directories that the tests start themselves.
 */
public final class TestDirectory {

    /** The embedded administrator and its password (see base.ldif beside EmbeddedServerManager). */
    public static final String ADMIN = "cn=admin,cn=Users,dc=ixravio,dc=test";
    public static final String ADMIN_PASSWORD = "admin-password";
    public static final String MANAGEMENT_DN = "cn=Management,dc=ixravio,dc=test";

    private TestDirectory() {
    }

    /** A port that nothing listens on at the moment. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Points <code>com.ixravio.management.LDAPURL.1</code> at a new embedded test directory; call it
     * before LDAPFarm loads.
     */
    public static String useEmbedded() throws IOException {
        String url = "ldaptest://localhost:" + freePort();
        System.setProperty("com.ixravio.management.LDAPURL.1", url);
        return url;
    }

    /**
     * Starts an in-memory directory on 127.0.0.1 holding the ixravio schema and the embedded base
     * tree, advertising the given root DSE attributes in place of its supported extensions.
     */
    public static InMemoryDirectoryServer start(Attribute... rootDSE) throws Exception {
        return EmbeddedServerManager.start(config(rootDSE));
    }

    /**
     * The configuration of {@link #start(Attribute...)}, for a test to add to before it starts a
     * directory with EmbeddedServerManager.start.
     */
    public static InMemoryDirectoryServerConfig config(Attribute... rootDSE) throws Exception {
        InMemoryDirectoryServerConfig config = EmbeddedServerManager.createConfig();
        config.setCustomRootDSEAttributes(Arrays.asList(rootDSE));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        return config;
    }

    /**
     * Applies the LDIF change records of the given test resources to the directory behind a URL,
     * starting the embedded directory of an <code>ldaptest://</code> URL first.
     */
    public static void load(String url, String... resources) throws Exception {
        URI uri = URI.create(url);
        if (url.startsWith("ldaptest://")) {
            EmbeddedServerManager.connect(url).close();
        }
        try (LDAPConnection connection = new LDAPConnection(uri.getHost(), uri.getPort())) {
            for (String resource : resources) {
                LDIFReader reader = new LDIFReader(TestDirectory.class.getResourceAsStream("/" + resource));
                for (LDIFChangeRecord change = reader.readChangeRecord(); change != null; change = reader.readChangeRecord()) {
                    change.processChange(connection);
                }
                reader.close();
            }
        }
    }

    /** The ldap:// URL of a started in-memory directory. */
    public static String url(InMemoryDirectoryServer server) {
        return "ldap://127.0.0.1:" + server.getListenPort();
    }
}
