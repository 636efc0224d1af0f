/*
 * Starts a test KDC and a DNS server that holds the _kerberos._tcp SRV record for the KDC's realm.
 * KerberosUtil is expected to find the KDC through DNS, write a krb5.conf, and log in. The second
 * test builds the list of realms for a set of hosts, using an in-memory directory that reports a
 * dnsHostName.
 */
package com.ixravio.management.service.kerberos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.auth.InvalidCredentialsException;
import com.ixravio.management.test.TestDirectory;
import com.ixravio.management.test.TestDns;
import com.ixravio.management.test.TestKdc;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Realm discovery through the KDC's SRV record, then login, with no krb5.conf set beforehand.
 */
public class KerberosRealmTest {

    private static TestKdc kdc;
    private static TestDns dns;

    @BeforeClass
    public static void start() throws Exception {
        kdc = new TestKdc();
        // Without a krb5.conf naming the KDC, this SRV record is the only path from the realm to
        // the KDC's port.
        dns = new TestDns("srv-host=_kerberos._tcp." + TestKdc.REALM + ",localhost," + kdc.port);
    }

    @AfterClass
    public static void stop() throws Exception {
        dns.close();
        kdc.close();
    }

    @Test
    public void discoversTheRealmAndLogsIn() throws Exception {
        // The test expects dynamic mode here, since nothing has set java.security.krb5.conf.
        assertEquals(true, KerberosUtil.isDynamic());
        List<String> servers = KerberosUtil.buildServerList(Arrays.asList("ldap://LocalHost:389", "ldaps://dc2.ixravio.test"));
        assertEquals(Arrays.asList("localhost", "dc2.ixravio.test"), servers);

        // A successful test login leaves Kerberos tickets in the Subject's private credentials.
        Subject subject = KerberosUtil.testRealm(new Subject(), TestKdc.USER, TestKdc.PASSWORD, TestKdc.REALM, servers);
        assertFalse(subject.getPrivateCredentials(KerberosTicket.class).isEmpty());

        // The login points java.security.krb5.conf at the file it wrote. That file names the realm
        // as default, lists the KDC from the SRV target and port, and maps each server host to the
        // realm.
        KerberosFile written = new KerberosFile(new File(System.getProperty("java.security.krb5.conf")));
        assertEquals(TestKdc.REALM, written.getDefaults().get("default_realm"));
        assertArrayEquals(new String[] {"localhost:" + kdc.port}, written.getRealms().getRealm(TestKdc.REALM).getKDCs());
        assertEquals(TestKdc.REALM, written.getDomainRealm().get("dc2.ixravio.test"));

        // A wrong password is reported as invalid credentials, while a realm that DNS cannot find
        // is reported as unknown.
        assertThrows(InvalidCredentialsException.class,
                () -> KerberosUtil.testRealm(new Subject(), TestKdc.USER, "wrong", TestKdc.REALM, servers));
        assertThrows(UnknownRealmException.class,
                () -> KerberosUtil.testRealm(new Subject(), TestKdc.USER, TestKdc.PASSWORD, "NOWHERE.TEST", servers));
    }

    @Test
    public void listsTheRealmsOfTheServers() throws Exception {
        // The directory reports dc1.corp.ixravio.test as its host name.
        InMemoryDirectoryServer directory = TestDirectory.start(new Attribute("dnsHostName", "dc1.corp.ixravio.test"));
        try {
            LDAPFarm farm = LDAPFarm.getInstanceByURL(TestDirectory.url(directory));
            // The list starts with the realm from the directory's dnsHostName, has nothing for the
            // IP literal, and names each realm once.
            assertEquals(Arrays.asList("CORP.IXRAVIO.TEST", "IXRAVIO.TEST", "DEPT.IXRAVIO.TEST"),
                    KerberosUtil.buildRealmList(farm, Arrays.asList("host.dept.ixravio.test", "10.0.0.1", "host.ixravio.test")));
        } finally {
            // shutDown(true) also closes open connections, and the finally block stops the server
            // even when an assertion fails.
            directory.shutDown(true);
        }
    }
}
