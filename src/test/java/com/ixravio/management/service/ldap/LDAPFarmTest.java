/*
 * Sets system properties for the whole class: the embedded directory as the default farm, a set 2
 * with a refused port and the embedded URL, set 2 as the primary farm, and a search page size of
 * 5. The tests check how the getInstance methods map settings, URLs and domains to farms, and
 * which farms are cached. They also check the server properties read from the directory, that a
 * server without SASL mechanisms counts as not configured, that a paged search returns every
 * entry, and that requests fail over from the refused port.
 */
package com.ixravio.management.service.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.service.impl.ldap.PropertyLDAPFarm;
import com.ixravio.management.service.ldap.request.GetAttributesRequest;
import com.ixravio.management.service.ldap.request.SearchRequest;
import com.ixravio.management.test.TestDirectory;
import com.ixravio.management.test.opends.EmbeddedServerManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Farms found from the settings, the server's properties, and requests with paging and
 * failover, on the embedded test directory.
 */
public class LDAPFarmTest {

    private static String url;
    private static String closedURL;

    @BeforeClass
    public static void configure() throws Exception {
        // useEmbedded returns the URL of the embedded directory that the default farm uses.
        url = TestDirectory.useEmbedded();
        // No server listens on a free port, so connections to closedURL are refused.
        closedURL = "ldap://127.0.0.1:" + TestDirectory.freePort();
        // Set 2 lists a closed port first, then the embedded directory; it is the primary farm.
        System.setProperty("com.ixravio.management.LDAPURL.2.1", closedURL);
        System.setProperty("com.ixravio.management.LDAPURL.2.2", url);
        System.setProperty(LDAPFarm.PROPERTY_MANAGEMENT_PRIMARY_LDAP, "2");
        // A page size of 5 means the 12 entries made below need three pages: 5, 5 and 2.
        System.setProperty("com.ixravio.management.ldap.SearchPageSize", "5");
    }

    @Test
    public void findsFarmsFromSettings() throws Exception {
        LDAPFarm first = LDAPFarm.getInstance();
        // The default farm's reference is "-1", while the configured set's reference is its number
        // "2".
        assertEquals("-1", first.getReference());
        assertEquals(Arrays.asList(url), first.getURLs());

        LDAPFarm set = LDAPFarm.getInstanceByReference("2");
        // The set's URL order is shuffled, so the URLs are compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList(closedURL, url)), new HashSet<String>(set.getURLs()));
        assertSame(set, LDAPFarm.getPrimaryFarm());
        // URL lookup ignores case and returns the cached default farm.
        assertSame(first, LDAPFarm.getInstanceByURL(url.toUpperCase()));

        LDAPFarm other = LDAPFarm.getInstanceByURL("ldap://127.0.0.1:1");
        assertEquals("ldap://127.0.0.1:1", other.getReference());
        // A URL that matches no setting gets the URL as its reference, and each call builds a new
        // farm.
        assertNotSame(other, LDAPFarm.getInstanceByURL("ldap://127.0.0.1:1"));
        // Domain names are trimmed and compared ignoring case, so both calls return one cached
        // farm.
        assertSame(LDAPFarm.getInstance("Example.COM"), LDAPFarm.getInstance(" example.com "));
        // No set 3 is configured, so there is no farm.
        assertEquals(null, LDAPFarm.getInstanceByReference("3"));
    }

    @Test
    public void readsServerProperties() throws Exception {
        LDAPFarm farm = LDAPFarm.getInstance();
        ServerProperties props = farm.getServerProperties();

        assertEquals("ODS", farm.getVendor());
        assertTrue(props.isConfigured());
        assertEquals(TestDirectory.MANAGEMENT_DN, props.getSystemManagementDN());
        assertEquals("cn=Users,dc=ixravio,dc=test", props.getUsersDN());
        assertEquals(TestDirectory.ADMIN, props.getAdministrator());
        assertEquals(TestDirectory.MANAGEMENT_DN, farm.getIxravioContext().getNameInNamespace());
    }

    @Test
    public void serverWithoutSASLMechanismsIsNotConfigured() throws Exception {
        InMemoryDirectoryServerConfig config = TestDirectory.config();
        // With every SASL bind handler removed, the directory advertises no mechanisms. The test
        // expects isConfigured to be false even though the data is the same as in the configured
        // directory.
        config.getSASLBindHandlers().clear();
        InMemoryDirectoryServer server = EmbeddedServerManager.start(config);
        try {
            ServerProperties props = LDAPFarm.getInstanceByURL("ldap://localhost:" + server.getListenPort())
                    .getServerProperties();
            assertEquals(0, props.getSASLMechanisms().length);
            assertFalse(props.isConfigured());
        } finally {
            // The extra server is stopped even when an assertion fails.
            server.shutDown(true);
        }
    }

    @Test
    public void pagedSearchReturnsEveryEntry() throws Exception {
        LDAPFarm farm = LDAPFarm.getInstance();
        LdapContext context = farm.getIxravioContext();
        Set<String> created = new HashSet<String>();
        // With pages of 5, a search that stopped after its first page would find only 5 of these
        // 12.
        for (int i = 0; i < 12; i++) {
            BasicAttributes attributes = new BasicAttributes(true);
            attributes.put(new BasicAttribute("objectclass", "ixravioEnterprise"));
            context.createSubcontext("cn=paged" + i + ",cn=Enterprises", attributes);
            created.add("cn=paged" + i);
        }

        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        SearchResult[] results = farm.executeRequest(new SearchRequest("cn=Enterprises," + TestDirectory.MANAGEMENT_DN,
                "(cn=paged*)", controls));

        Set<String> found = new HashSet<String>();
        for (SearchResult result : results) {
            // Names are relative to the search base, as "cn=pagedN", which matches how created is
            // filled.
            found.add(result.getName());
        }
        assertEquals(created, found);
    }

    @Test
    public void failsOverFromAClosedPort() throws Exception {
        // The set's order is shuffled for every farm, so some of these fresh farms meet the closed
        // port first.
        for (int i = 0; i < 8; i++) {
            LDAPFarm farm = PropertyLDAPFarm.getInstance(2);
            Attributes management = farm.executeRequest(new GetAttributesRequest(TestDirectory.MANAGEMENT_DN));
            // Whichever URL comes first, the request must succeed, and the active URL must be the
            // embedded one, so a refused connection moves on to the next URL.
            assertEquals(TestDirectory.ADMIN, management.get("ixravioAdminUser").get());
            assertEquals(url, farm.getActiveURL());
        }
    }
}
