/*
 * Exercises the location service against the embedded test directory: registering servers and
 * services, storing relationships between names, and creating, listing and destroying entries of
 * the naming tree. One LocationService is fetched in connect, after useEmbedded has set the
 * directory URL, and every test shares it, so most tests work under their own top name (servers,
 * services, relationships, tree) to keep their entries apart. The path helpers build the
 * Enterprises, Enterprise, Services, ServiceGroup, JMXService chain that addService takes. uids
 * reduces returned services to their UIDs so results can be compared as sets.
 */
package com.ixravio.management.service.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.Server;
import com.ixravio.management.Service;
import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.test.TestDirectory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.BasicAttributes;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Servers, services, relationships and the naming tree, through LocationServiceFactory
 * on the embedded test directory.
 */
public class LocationServiceTest {

    /**
     * Stored as each server's ServerURL; registersServers expects createURL to give back exactly
     * this string, and walksTheNamingTree reads it back as an attribute.
     */
    private static final String JMX_URL = "service:jmx:rmi:///jndi/rmi://localhost:9999/jmxrmi";

    private static LocationService locations;

    @BeforeClass
    public static void connect() throws Exception {
        // useEmbedded runs first because the property it sets has to be in place before the
        // factory reaches LDAPFarm.
        TestDirectory.useEmbedded();
        locations = LocationServiceFactory.getLocationService();
    }

    /**
     * Builds Enterprises with one Enterprise below it; the enterprise name is what keeps each
     * test's entries apart.
     */
    private static Path enterprisePath(String enterprise) throws Exception {
        Path path = new Path(ElementType.Enterprises);
        path.add(enterprise, ElementType.Enterprise);
        return path;
    }

    /**
     * Example: servicePath("services", "Reporting", "rep-1") gives Enterprises, services,
     * Services, Reporting as the ServiceGroup and rep-1 as the JMXService; the tests keep the
     * group and UID equal to the name and UID passed to serviceProperties.
     */
    private static Path servicePath(String enterprise, String name, String uid) throws Exception {
        Path path = enterprisePath(enterprise);
        path.add(ElementType.Services);
        path.add(name, ElementType.ServiceGroup);
        path.add(uid, ElementType.JMXService);
        return path;
    }

    /**
     * A HashMap rather than a singleton map, so callers such as registersServices can add more
     * properties afterwards.
     */
    private static Map<String, Object> serviceProperties(String name, String uid, String binding) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(Service.PROPERTY_SERVICE_NAME, name);
        properties.put(Service.PROPERTY_SERVICE_UID, uid);
        properties.put(Service.PROPERTY_SERVER_BINDING, binding);
        return properties;
    }

    /**
     * Comparing UIDs keeps the assertions independent of Service equality and of iteration order.
     */
    private static Set<String> uids(Set<Service> services) {
        Set<String> result = new HashSet<String>();
        for (Service service : services) {
            result.add(service.getServiceUID());
        }
        return result;
    }

    @Test
    public void registersServers() throws Exception {
        Path path = new Path("servers/node1/server1");
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("ServerURL", JMX_URL);
        properties.put(Server.PROPERTY_CONFIG_PROFILE, "first");
        properties.put(Server.PROPERTY_SERVER_PROXIED, Boolean.TRUE);

        // The first add of a path returns true; a second add of the same path returns false yet
        // still takes the new properties, as the "second" profile read below shows.
        assertTrue(locations.addServer(path, properties));
        properties.put(Server.PROPERTY_CONFIG_PROFILE, "second");
        assertFalse(locations.addServer(path, properties));

        Server server = locations.getServer(path);
        // The node name is the middle segment of the binding: servers/node1/server1 gives node1.
        assertEquals("servers/node1/server1", server.getBinding());
        assertEquals("node1", server.getNodeName());
        assertEquals("second", server.getProfileName());
        assertTrue(server.isServerProxied());
        assertEquals(JMX_URL, locations.createURL(path).toString());
        // Search matches current attribute values: "second" finds the server, while the replaced
        // "first" finds nothing.
        assertEquals(Collections.singleton(server), locations.searchServers("servers", Collections.singletonMap("ConfigProfile", "second")));
        assertTrue(locations.searchServers("servers", Collections.singletonMap("ConfigProfile", "first")).isEmpty());

        // The service names this server in its binding, which is how it shows up in the server's
        // listServices.
        locations.addService(servicePath("servers", "Reporting", "rep-1"), Service.TYPE_NODE,
                serviceProperties("Reporting", "rep-1", "servers/node1/server1"));
        assertEquals(Collections.singleton("rep-1"), uids(server.listServices()));
    }

    @Test
    public void registersServices() throws Exception {
        locations.addServer(new Path("services/node1/server1"), Collections.singletonMap("ServerURL", JMX_URL));
        Map<String, Object> reporting = serviceProperties("Reporting", "rep-1", "services/node1/server1");
        // A multi-valued custom property; getProperty is expected to give "a" for it below.
        reporting.put(Service.PROPERTY_SERVICE_CUSTOM_1, new String[] {"", "a"});
        locations.addService(servicePath("services", "Reporting", "rep-1"), Service.TYPE_ENTERPRISE, reporting);
        locations.addService(servicePath("services", "Reporting", "rep-2"), Service.TYPE_ENTERPRISE,
                serviceProperties("Reporting", "rep-2", "services/node1/server1"));
        locations.addService(servicePath("services", "Billing", "bill-1"), Service.TYPE_NODE,
                serviceProperties("Billing", "bill-1", "services/node1/server1"));
        // A global service sits under the top-level Services element, outside any enterprise, and
        // is listed by listGlobalServices rather than listServices.
        Path global = new Path(ElementType.Services);
        global.add("Directory", ElementType.ServiceGroup);
        global.add("dir-1", ElementType.JMXService);
        locations.addService(global, Service.TYPE_GLOBAL, serviceProperties("Directory", "dir-1", "services/node1/server1"));

        assertEquals(new HashSet<String>(Arrays.asList("rep-1", "rep-2")), uids(locations.listServices("services", "Reporting", null)));
        // "*i*" is a wildcard on the service name: Reporting and Billing both contain an i, so all
        // three enterprise services match; Directory contains one too but is global, so it is not
        // returned.
        assertEquals(new HashSet<String>(Arrays.asList("rep-1", "rep-2", "bill-1")), uids(locations.listServices("services", "*i*", null)));
        // The type filter compares the string form of the type constant, so only bill-1, added
        // with TYPE_NODE, matches.
        assertEquals(Collections.singleton("bill-1"), uids(locations.listServices("services", null,
                Collections.singletonMap(Service.PROPERTY_SERVICE_TYPE, String.valueOf(Service.TYPE_NODE)))));
        // An unknown enterprise gives an empty set rather than an exception.
        assertTrue(locations.listServices("nowhere", "Reporting", null).isEmpty());
        assertEquals(Collections.singleton("dir-1"), uids(locations.listGlobalServices(null, null)));

        // Filtering by UID picks out rep-1, whose server is then reached through its binding.
        Service service = locations.listServices("services", null, Collections.singletonMap(Service.PROPERTY_SERVICE_UID, "rep-1"))
                .iterator().next();
        assertEquals(Service.TYPE_ENTERPRISE, service.getServiceType());
        assertEquals("a", service.getProperty(Service.PROPERTY_SERVICE_CUSTOM_1));
        assertEquals("services/node1/server1", service.getServer().getBinding());
    }

    @Test
    public void keepsRelationships() throws Exception {
        Path nodeGroup = enterprisePath("relationships");
        nodeGroup.add(ElementType.RelationshipGroups);
        nodeGroup.add("ServiceNode", ElementType.RelationshipGroup);
        Path node1 = new Path(nodeGroup);
        node1.add("node1", ElementType.Relationships);
        Path node2 = new Path(nodeGroup);
        node2.add("node2", ElementType.Relationships);
        Path names = enterprisePath("relationships");
        names.add(ElementType.RelationshipGroups);
        names.add("ServiceName", ElementType.RelationshipGroup);

        // Values take the form name:number; adding Reporting:1 twice still yields a single
        // Reporting below, and the searches expect only the name before the colon back.
        locations.addRelationship(node1, "ServiceName", new String[] {"Reporting:1", "Billing:2"});
        locations.addRelationship(node1, "ServiceName", new String[] {"Reporting:1"});
        locations.bulkAddRelationships(node2, Collections.singletonMap("ServiceName", new String[] {"Audit:3"}));
        // Searching the ServiceName group with ServiceNode=node1 returns the names stored on
        // node1, so a relationship added on a node entry can be looked up from the name side and,
        // in the next line, the other way round.
        assertEquals(new HashSet<String>(Arrays.asList("Reporting", "Billing")),
                new HashSet<String>(Arrays.asList(locations.searchRelationships(names, Collections.singletonMap("ServiceNode", "node1")))));
        assertArrayEquals(new String[] {"node2"}, locations.searchRelationships(nodeGroup, Collections.singletonMap("ServiceName", "Audit")));

        // Deleting Billing:2 removes only that value and leaves Reporting.
        locations.deleteRelationship(node1, "ServiceName", new String[] {"Billing:2"});
        assertArrayEquals(new String[] {"Reporting"}, locations.searchRelationships(names, Collections.singletonMap("ServiceNode", "node1")));
        // An empty value array for a key removes every ServiceName value of node2, as the empty
        // result next shows.
        locations.bulkDeleteRelationships(node2, Collections.singletonMap("ServiceName", new String[0]));
        assertArrayEquals(new String[0], locations.searchRelationships(names, Collections.singletonMap("ServiceNode", "node2")));
    }

    @Test
    public void walksTheNamingTree() throws Exception {
        // node is built from a server path; listing it is expected to give server1 and server2, so
        // it is the parent of both.
        Path node = new Path(new Path("tree/node1/server1"), 4);
        Path server1 = new Path("tree/node1/server1");
        Path server2 = new Path("tree/node1/server2");
        // server1 is made by createSubpath without server properties and server2 by addServer;
        // both count as children of node.
        locations.createSubpath(server1);
        locations.addServer(server2, Collections.singletonMap("ServerURL", JMX_URL));

        assertTrue(locations.pathExists(server1));
        assertEquals(new HashSet<String>(Arrays.asList("server1", "server2")),
                new HashSet<String>(Arrays.asList(locations.listSubpaths(node))));
        // Attributes come back by name with single values for cn and ServerURL, and objectclass is
        // left out.
        Map<String, Object> attributes = locations.getAttributes(server2);
        assertEquals("server2", attributes.get("cn"));
        assertEquals(JMX_URL, attributes.get("ServerURL"));
        assertNull(attributes.get("objectclass"));

        // A delete that the directory refuses, here of a server with an entry below it, is thrown.
        LDAPFarm.getInstance().getIxravioContext().createSubcontext("cn=child,cn=server2,cn=node1,cn=Nodes,cn=tree,cn=Enterprises",
                new BasicAttributes("objectClass", "ixravioContainer"));
        assertThrows(NamingServiceException.class, () -> locations.destroySubpath(server2));
        // The refused delete leaves the entry in place.
        assertTrue(locations.pathExists(server2));

        // Destroying the node removes its whole subtree, including server2 and the child entry
        // made directly in the directory.
        locations.destroySubpath(node);
        assertFalse(locations.pathExists(server1));
        assertFalse(locations.pathExists(node));
        // Listing a path that no longer exists gives an empty array rather than an exception.
        assertArrayEquals(new String[0], locations.listSubpaths(node));
    }

    @Test
    public void keepsBackslashesOfUserNames() throws Exception {
        Path users = new Path(ElementType.Security);
        users.add(ElementType.Users);
        Path user = new Path(users);
        // The user name holds a backslash-escaped comma followed by text shaped like another RDN.
        user.add("dom\\,cn=other", ElementType.User);
        // The Security container is the directory's own; the naming service creates what is below it.
        LDAPFarm.getInstance().getIxravioContext().createSubcontext("cn=Security",
                new BasicAttributes("objectClass", "ixravioContainer"));

        locations.createSubpath(user);
        assertTrue(locations.pathExists(user));
        // Exactly one child under Users shows the name was kept as one entry and not split at the
        // escaped comma.
        assertEquals(1, locations.listSubpaths(users).length);
    }
}
