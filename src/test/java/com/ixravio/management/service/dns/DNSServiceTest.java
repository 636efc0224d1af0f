/*
 * Starts a local DNS server with one host record holding an IPv4 and an IPv6 address, and two SRV
 * records for an LDAP service. The tests check forward and reverse lookups, SRV lookups and the
 * weighted shuffle of SRV records, the domain search order, and the DNSUtil address helpers. The
 * server is held in a static field, started once before the first test and closed after the last.
 */
package com.ixravio.management.service.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.service.dns.impl.DNSServiceImpl;
import com.ixravio.management.test.TestDns;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forward, reverse and SRV lookups against the loopback dnsmasq, the weighted order of
 * SRV records, the domain search order and the address helpers.
 */
public class DNSServiceTest {

    /**
     * Shared by every test in the class; it lives from start() to stop().
     */
    private static TestDns dns;

    @BeforeClass
    public static void start() throws Exception {
        // The values after the target of each srv-host line are port, priority and weight. ldap1
        // is port 389, priority 10, weight 5, and ldap2 is port 636, priority 20, weight 0.
        dns = new TestDns("host-record=host1.ixravio.test,192.0.2.10,2001:db8::10",
                "srv-host=_ldap._tcp.ixravio.test,ldap1.ixravio.test,389,10,5",
                "srv-host=_ldap._tcp.ixravio.test,ldap2.ixravio.test,636,20,0");
    }

    @AfterClass
    public static void stop() throws Exception {
        dns.close();
    }

    @Test
    public void looksUpNamesAndAddresses() throws Exception {
        DNSService service = DNSServiceFactory.getDNSService();
        byte[][] addresses = service.lookup("host1.ixravio.test");
        // Both addresses of the host come back as raw bytes, with the IPv4 address first and the
        // IPv6 address second.
        assertEquals(2, addresses.length);
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, addresses[0]);
        assertArrayEquals(InetAddress.getByName("2001:db8::10").getAddress(), addresses[1]);

        // A reverse lookup of an address of either family gives back the host name.
        assertArrayEquals(new String[] {"host1.ixravio.test"}, service.reverseLookup(addresses[0]));
        assertArrayEquals(new String[] {"host1.ixravio.test"}, service.reverseLookup(addresses[1]));
        assertThrows(NameNotFoundException.class, () -> service.lookup("missing.ixravio.test"));
        // This address is in the same range as the host's address but has no record, so it is not
        // found.
        assertThrows(NameNotFoundException.class, () -> service.reverseLookup(new byte[] {(byte) 192, 0, 2, 99}));
        // Three bytes is neither 4 nor 16, so the address is refused as an argument and no lookup
        // is made.
        assertThrows(IllegalArgumentException.class, () -> service.reverseLookup(new byte[3]));
    }

    @Test
    public void looksUpServicesInWeightedOrder() throws Exception {
        SRVRecord[] records = DNSServiceFactory.getDNSService().lookupService("_ldap._tcp.ixravio.test");
        assertEquals(2, records.length);
        // lookupService shuffles records by weight, so the test sorts them first; the sort puts
        // priority 10 before priority 20.
        Arrays.sort(records);
        assertEquals("ldap1.ixravio.test", records[0].getName());
        assertEquals(389, records[0].getPort());
        assertEquals(5, records[0].getWeight());
        assertEquals(20, records[1].getPriority());
        assertThrows(NameNotFoundException.class, () -> DNSServiceFactory.getDNSService().lookupService("_none._tcp.ixravio.test"));

        // Priority 1 holds weights 10 and 30 and a record of weight 0; priority 2 comes last.
        int heavyFirst = 0;
        // Each round builds a fresh array, because randomize reorders the array in place.
        for (int i = 0; i < 2000; i++) {
            SRVRecord[] drawn = {new SRVRecord("late", 1, 2, 100), new SRVRecord("light", 1, 1, 10),
                new SRVRecord("heavy", 1, 1, 30), new SRVRecord("none", 1, 1, 0)};
            SRVRecord.randomize(drawn);
            // Inside priority 1 the weight-0 record always comes after the weighted ones, at index
            // 2. The priority-2 record always comes last.
            assertEquals("none", drawn[2].getName());
            assertEquals("late", drawn[3].getName());
            if (drawn[0].getName().equals("heavy")) {
                heavyFirst++;
            }
        }
        // Worked number: heavy has weight 30 out of 30 + 10 = 40, so it should come first about
        // 0.75 × 2000 = 1500 times. The window from 1300 to 1700 allows for chance.
        assertTrue("heavy first " + heavyFirst + " times of 2000", heavyFirst > 1300 && heavyFirst < 1700);
    }

    @Test
    public void searchesTheDomainOrder() throws Exception {
        // The system resolver's search domains, as the JDK reads them.
        Class<?> resolver = Class.forName("sun.net.dns.ResolverConfiguration");
        // Reflection reads the JDK resolver's search list, and each domain in it must appear in
        // lower case in the service's order.
        List<?> resolverDomains = (List<?>) resolver.getMethod("searchlist").invoke(resolver.getMethod("open").invoke(null));
        List<String> order = Arrays.asList(DNSServiceFactory.getDNSService().getDomainSearchOrder());
        for (Object domain : resolverDomains) {
            assertTrue(order + " lacks " + domain, order.contains(domain.toString().toLowerCase()));
        }

        // This subclass overrides computeDomainSearchOrder so that addSuffixes gets a fixed host
        // name and an IP literal.
        DNSServiceImpl searching = new DNSServiceImpl() {
            @Override
            protected String[] computeDomainSearchOrder() {
                Set<String> suffixes = new LinkedHashSet<String>();
                addSuffixes("www.sub.ixravio.test", suffixes);
                addSuffixes("192.0.2.10", suffixes);
                return suffixes.toArray(new String[0]);
            }
        };
        assertArrayEquals(new String[] {"sub.ixravio.test", "ixravio.test"}, searching.getDomainSearchOrder());
        // "host1" has no record of its own, so it can only resolve through the search order, as
        // host1.ixravio.test.
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, searching.lookup("host1")[0]);
        // The relative SRV name is completed the same way and finds both records.
        assertEquals(2, searching.lookupService("_ldap._tcp").length);
    }

    @Test
    public void convertsAddresses() throws Exception {
        assertTrue(DNSUtil.isIPv4Address("10.1.2.3"));
        assertFalse(DNSUtil.isIPv4Address("host.example.com"));
        assertTrue(DNSUtil.isIPv6Address("2001:db8::1"));
        assertFalse(DNSUtil.isIPv6Address("10.1.2.3"));
        // 255 does not fit a signed byte, so (byte) 255 is -1. Converting back prints it as 255.
        assertArrayEquals(new byte[] {10, 1, 2, (byte) 255}, DNSUtil.convertIPv4("10.1.2.255"));
        assertEquals("10.1.2.255", DNSUtil.convertIPToString(new byte[] {10, 1, 2, (byte) 255}));
        byte[] v6 = DNSUtil.convertIPv6("2001:db8::1");
        assertArrayEquals(InetAddress.getByName("2001:db8::1").getAddress(), v6);
        // The IPv6 text form can differ, for example compressed or not, so the round trip is
        // compared as InetAddress values.
        assertEquals(InetAddress.getByAddress(v6), InetAddress.getByName(DNSUtil.convertIPToString(v6)));
    }
}
