/*
 * Starts the embedded directory on a free port and publishes an SRV record for the management
 * domain "acme" that points at it. It also makes "acme" the configured management domain. The test
 * then checks that LDAPFarm finds that server through DNS, reports it as configured, and can read
 * the management entry from it.
 */
package com.ixravio.management.service.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.request.GetAttributesRequest;
import com.ixravio.management.test.TestDirectory;
import com.ixravio.management.test.TestDns;
import com.ixravio.management.test.opends.EmbeddedServerManager;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP servers of a management domain, found through its SRV record.
 */
public class DomainLDAPFarmTest {

    private static TestDns dns;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = TestDirectory.freePort();
        EmbeddedServerManager.connect("ldaptest://localhost:" + port).close();
        // The SRV name is built from the domain name. The record gives only the target localhost
        // and the port.
        dns = new TestDns("srv-host=_ixravio_management_naming_server_acme._tcp,localhost," + port);
        // With this property set, the no-argument getInstance below returns the same farm as
        // getInstance("acme").
        System.setProperty(LDAPFarm.PROPERTY_MANAGEMENT_DOMAIN, "acme");
    }

    @AfterClass
    public static void stop() throws Exception {
        dns.close();
    }

    @Test
    public void findsTheDomainsServersThroughDNS() throws Exception {
        LDAPFarm farm = LDAPFarm.getInstance("acme");
        assertSame(farm, LDAPFarm.getInstance());
        // The farm's only URL is made from the SRV target and port, with the ldap scheme.
        assertEquals(Arrays.asList("ldap://localhost:" + port), farm.getURLs());
        assertTrue(farm.getServerProperties().isConfigured());
        assertEquals(TestDirectory.ADMIN, farm.executeRequest(new GetAttributesRequest(TestDirectory.MANAGEMENT_DN))
                .get("ixravioAdminUser").get());
    }
}
