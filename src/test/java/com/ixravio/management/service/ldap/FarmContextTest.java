/*
 * Drives the farm's Ixravio context as a JNDI context on the embedded ODS directory: create,
 * modify, subtree search, read through the root context, and delete. A second in-memory directory
 * has an empty vendor but advertises the tree-delete control. On it, the LocationService removes a
 * path that has entries below it and adds relationship values twice.
 */
package com.ixravio.management.service.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.ldap.request.TreeDeleteControl;
import com.ixravio.management.service.location.LocationService;
import com.ixravio.management.service.location.LocationServiceFactory;
import com.ixravio.management.test.TestDirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Arrays;
import java.util.HashSet;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The farm as a JNDI context, and the tree-delete and permissive-modify controls on a
 * directory that advertises them and is not ODS.
 */
public class FarmContextTest {

    /**
     * Started once for the class and shut down after the last test.
     */
    private static InMemoryDirectoryServer plain;

    @BeforeClass
    public static void start() throws Exception {
        // After this, LDAPFarm.getInstance() reaches the embedded directory.
        TestDirectory.useEmbedded();
        plain = TestDirectory.start();
    }

    @AfterClass
    public static void stop() {
        plain.shutDown(true);
    }

    @Test
    public void worksAsAContext() throws Exception {
        LDAPFarm farm = LDAPFarm.getInstance();
        LdapContext context = farm.getIxravioContext();
        // true makes attribute IDs case-insensitive.
        BasicAttributes attributes = new BasicAttributes(true);
        attributes.put(new BasicAttribute("objectclass", "ixravioServer"));
        attributes.put(new BasicAttribute("ixravioServerURL", "one"));
        // Names are relative to the Ixravio context, so the entry lands under cn=Enterprises below
        // the management DN.
        context.createSubcontext("cn=context,cn=Enterprises", attributes);
        context.modifyAttributes("cn=context,cn=Enterprises", new ModificationItem[] {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("ixravioServerURL", "two"))});

        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The search base is relative too, and result names are relative to the base, hence
        // "cn=context".
        NamingEnumeration<SearchResult> results = context.search("cn=Enterprises", "(ixravioServerURL=two)", controls);
        assertEquals("cn=context", results.next().getName());
        assertFalse(results.hasMore());
        // The root context needs the full DN, ending in MANAGEMENT_DN, to reach the entry the
        // Ixravio context made under the relative name.
        assertEquals("two", farm.getRootContext().getAttributes("cn=context,cn=Enterprises," + TestDirectory.MANAGEMENT_DN)
                .get("ixravioServerURL").get());

        context.destroySubcontext("cn=context,cn=Enterprises");
        // Only NameNotFoundException proves the entry is gone; any other exception fails the test.
        try {
            context.getAttributes("cn=context,cn=Enterprises");
            throw new AssertionError("The entry is still there");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void usesTheServersControls() throws Exception {
        LDAPFarm farm = LDAPFarm.getInstanceByURL(TestDirectory.url(plain));
        // An empty vendor means this directory is not taken for ODS.
        assertEquals("", farm.getVendor());
        assertTrue(farm.getServerProperties().getControls().contains(TreeDeleteControl.ID));
        LocationService locations = LocationServiceFactory.getLocationService(farm);

        Path node = new Path(new Path("context/node1/server1"), 4);
        locations.createSubpath(new Path("context/node1/server1"));
        locations.createSubpath(new Path("context/node1/server2"));
        // Two subpaths are created first, so the path being destroyed has entries below it, and
        // pathExists must still be false afterwards.
        locations.destroySubpath(node);
        assertFalse(locations.pathExists(node));

        // In the DN read below, this path becomes
        // cn=node1,cn=ServiceNode,cn=Relationships,cn=context,cn=Enterprises under the management
        // DN.
        Path relationships = new Path(ElementType.Enterprises);
        relationships.add("context", ElementType.Enterprise);
        relationships.add(ElementType.RelationshipGroups);
        relationships.add("ServiceNode", ElementType.RelationshipGroup);
        relationships.add("node1", ElementType.Relationships);
        locations.addRelationship(relationships, "ServiceName", new String[] {"Reporting:1"});
        // The second call repeats Reporting:1 and adds Billing:2. The stored values end up as
        // those two, each held once, with no error for the value already present.
        locations.addRelationship(relationships, "ServiceName", new String[] {"Reporting:1", "Billing:2"});
        // LDAP gives no fixed order for values, so they are compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList("Reporting:1", "Billing:2")), new HashSet<String>(Arrays.asList(plain.getEntry(
                "cn=node1,cn=ServiceNode,cn=Relationships,cn=context,cn=Enterprises," + TestDirectory.MANAGEMENT_DN)
                .getAttribute("ixravioServiceNameRelationship").getValues())));
    }
}
