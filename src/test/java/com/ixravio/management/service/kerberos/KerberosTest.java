/*
 * Starts a test KDC and points java.security.krb5.conf at its generated config. It also selects
 * Kerberos for SASL and starts an in-memory directory whose GSSAPI bind handler holds the keytab
 * of the directory's service principal. One test logs in to the realm directly. The other
 * authenticates through a farm, which must leave both a TGT and a service ticket in the Subject.
 * tgt picks the TGT out of a Subject's tickets for both tests.
 */
package com.ixravio.management.service.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.security.authentication.UsernamePrincipal;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.auth.InvalidCredentialsException;
import com.ixravio.management.test.TestDirectory;
import com.ixravio.management.test.TestKdc;
import com.ixravio.management.test.opends.EmbeddedServerManager;
import com.ixravio.stubs.directory.GSSAPIBindHandler;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kerberos logins against the Kerby KDC named by a krb5.conf, and a GSSAPI bind to a
 * directory that holds the keytab of ldap/localhost.
 */
public class KerberosTest {

    private static TestKdc kdc;
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void start() throws Exception {
        kdc = new TestKdc();
        // This is set before any login, so KerberosUtil uses this file and is not in dynamic mode.
        System.setProperty("java.security.krb5.conf", kdc.krb5Conf().getPath());
        // With this property set, the farm's performAuthentication binds with GSSAPI instead of a
        // simple bind.
        System.setProperty("com.ixravio.management.auth.sasl", "KERBEROS");
        InMemoryDirectoryServerConfig config = TestDirectory.config();
        // The handler accepts GSSAPI binds for host localhost and service TestKdc.SERVICE, and
        // checks them with the keytab from the KDC.
        config.addSASLBindHandler(new GSSAPIBindHandler("localhost", TestKdc.SERVICE, kdc.serviceKeytab()));
        directory = EmbeddedServerManager.start(config);
    }

    @AfterClass
    public static void stop() throws Exception {
        directory.shutDown(true);
        kdc.close();
    }

    /**
     * A TGT's server principal starts with krbtgt/ and the realm. That prefix picks it out from
     * service tickets, and an AssertionError fails the calling test when none is found.
     */
    private static KerberosTicket tgt(Subject subject) {
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (ticket.getServer().getName().startsWith("krbtgt/" + TestKdc.REALM)) {
                return ticket;
            }
        }
        throw new AssertionError("No TGT in " + subject);
    }

    @Test
    public void logsInToTheConfiguredRealm() throws Exception {
        assertFalse(KerberosUtil.isDynamic());
        assertEquals(TestKdc.REALM, KerberosUtil.getDefaultRealm());

        Subject subject = KerberosUtil.loginToRealm(new Subject(), TestKdc.USER, TestKdc.PASSWORD, TestKdc.REALM);
        // The TGT's client is the user qualified with the realm.
        assertEquals(new KerberosPrincipal(TestKdc.USER + "@" + TestKdc.REALM), tgt(subject).getClient());
        assertThrows(InvalidCredentialsException.class,
                () -> KerberosUtil.loginToRealm(new Subject(), TestKdc.USER, "wrong", TestKdc.REALM));
    }

    @Test
    public void bindsWithGSSAPI() throws Exception {
        LDAPFarm farm = LDAPFarm.getInstanceByURL("ldap://localhost:" + directory.getListenPort());
        // Passing null still returns a Subject, holding what the GSSAPI bind obtained.
        Subject subject = farm.performAuthentication(null, TestKdc.USER, TestKdc.PASSWORD);

        // The call is there only for the AssertionError it throws when no TGT is present.
        tgt(subject);
        UsernamePrincipal principal = subject.getPrincipals(UsernamePrincipal.class).iterator().next();
        assertTrue(principal.isKerberos());
        boolean serviceTicket = false;
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            // The |= keeps the flag set once any ticket matches. The service ticket from the bind
            // lands in the same Subject as the TGT.
            serviceTicket |= ticket.getServer().getName().equals(TestKdc.SERVICE);
        }
        assertTrue(serviceTicket);
        assertThrows(InvalidCredentialsException.class, () -> farm.performAuthentication(null, TestKdc.USER, "wrong"));
    }
}
