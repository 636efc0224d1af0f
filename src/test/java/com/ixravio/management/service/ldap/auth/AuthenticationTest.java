/*
 * Runs logins and requests on the embedded ODS directory, which is the default farm, and on a
 * second in-memory directory with a DIGEST-MD5 bind handler and a user bob. It checks simple binds
 * and the principal and password credential they leave, including how those compare with ones
 * built by hand. It also checks DIGEST-MD5 on the other directory, that requests under
 * Subject.doAs run as the bound user, and that a refused login leaves another Subject bound.
 * creatorOf creates an entry as a given Subject and reads back its creatorsName.
 */
package com.ixravio.management.service.ldap.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.ixravio.management.security.authentication.PasswordCredential;
import com.ixravio.management.security.authentication.UsernamePrincipal;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.test.TestDirectory;
import com.ixravio.management.test.opends.EmbeddedServerManager;
import com.ixravio.stubs.directory.DigestMD5BindHandler;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.security.auth.Subject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Simple binds on the embedded ODS directory, DIGEST-MD5 on a directory of another
 * type, and requests made as the authenticated user.
 */
public class AuthenticationTest {

    /**
     * The DIGEST-MD5 directory, started once for the class and shut down after the last test.
     */
    private static InMemoryDirectoryServer digest;

    @BeforeClass
    public static void start() throws Exception {
        TestDirectory.useEmbedded();
        InMemoryDirectoryServerConfig config = TestDirectory.config();
        // The handler serves DIGEST-MD5 binds for host localhost.
        config.addSASLBindHandler(new DigestMD5BindHandler("localhost"));
        digest = EmbeddedServerManager.start(config);
        // bob's password is stored as userPassword, which the handler checks DIGEST-MD5 responses
        // against.
        digest.add("dn: cn=bob,cn=Users,dc=ixravio,dc=test", "objectClass: inetOrgPerson", "cn: bob", "sn: bob",
                "userPassword: bob-password");
    }

    @AfterClass
    public static void stop() {
        digest.shutDown(true);
    }

    @Test
    public void bindsSimplyOnOpenDS() throws Exception {
        // A null Subject still gets a new Subject returned, holding the login's principal and
        // credential.
        Subject subject = LDAPFarm.getInstance().performAuthentication(null, TestDirectory.ADMIN, TestDirectory.ADMIN_PASSWORD);

        UsernamePrincipal principal = subject.getPrincipals(UsernamePrincipal.class).iterator().next();
        assertEquals(TestDirectory.ADMIN, principal.getName());
        PasswordCredential credential = subject.getPrivateCredentials(PasswordCredential.class).iterator().next();
        assertEquals(TestDirectory.ADMIN_PASSWORD, credential.getPassword());
        // The credential is tied to the principal that was logged in.
        assertEquals(principal, credential.getPrincipal());
        // They equal, and hash like, a principal made without the farm and a credential without it.
        UsernamePrincipal plain = new UsernamePrincipal(TestDirectory.ADMIN);
        assertEquals(plain, principal);
        assertEquals(plain.hashCode(), principal.hashCode());
        PasswordCredential bare = new PasswordCredential(TestDirectory.ADMIN_PASSWORD);
        assertEquals(bare, credential);
        assertEquals(bare.hashCode(), credential.hashCode());

        assertThrows(InvalidCredentialsException.class,
                () -> LDAPFarm.getInstance().performAuthentication(null, TestDirectory.ADMIN, "wrong"));
        // In LDAP, a simple bind with a name and an empty password is an unauthenticated bind that
        // a server may accept. The test expects the farm to refuse it as invalid credentials.
        assertThrows(InvalidCredentialsException.class,
                () -> LDAPFarm.getInstance().performAuthentication(null, TestDirectory.ADMIN, ""));
    }

    @Test
    public void bindsWithDigestMD5() throws Exception {
        LDAPFarm farm = LDAPFarm.getInstanceByURL("ldap://localhost:" + digest.getListenPort());
        // The directory is not ODS, so this login must go through DIGEST-MD5.
        assertEquals("", farm.getVendor());

        // The caller's Subject is filled in, and the short name "bob" is accepted.
        Subject subject = farm.performAuthentication(new Subject(), "bob", "bob-password");
        assertEquals("bob", subject.getPrincipals(UsernamePrincipal.class).iterator().next().getName());
        assertThrows(InvalidCredentialsException.class, () -> farm.performAuthentication(null, "bob", "wrong"));
    }

    @Test
    public void worksAsTheAuthenticatedUser() throws Exception {
        Subject subject = LDAPFarm.getInstance().performAuthentication(null, TestDirectory.ADMIN,
                TestDirectory.ADMIN_PASSWORD);
        // The server sets creatorsName to the bound identity, so the entry made as the admin
        // Subject names the admin. Each call uses its own entry name, because JNDI refuses to
        // create a name that already exists.
        assertEquals(TestDirectory.ADMIN, creatorOf(subject, "cn=doas-user,cn=Enterprises"));
        // With no Subject, the entry is not created as the admin.
        assertNotEquals(TestDirectory.ADMIN, creatorOf(null, "cn=doas-anonymous,cn=Enterprises"));
    }

    @Test
    public void refusedLoginLeavesAnotherUserBound() throws Exception {
        final LDAPFarm farm = LDAPFarm.getInstance();
        Subject admin = farm.performAuthentication(null, TestDirectory.ADMIN, TestDirectory.ADMIN_PASSWORD);
        // The admin's context is opened first, so a connection bound as the admin already exists
        // before the failed login.
        Subject.doAs(admin, (PrivilegedExceptionAction<Object>) farm::getIxravioContext);

        Subject erin = new Subject();
        UsernamePrincipal name = new UsernamePrincipal("cn=erin,cn=Users,dc=ixravio,dc=test");
        erin.getPrincipals().add(name);
        // The wrong password is tied to erin's principal, so the bind made for erin is refused.
        erin.getPrivateCredentials().add(new PasswordCredential("wrong", name));
        // Subject.doAs wraps the checked exception from the refused bind in a
        // PrivilegedActionException.
        assertThrows(PrivilegedActionException.class,
                () -> Subject.doAs(erin, (PrivilegedExceptionAction<Object>) () -> farm.getIxravioContext()));

        // After the refused login, requests made as the admin still run as the admin.
        assertEquals(TestDirectory.ADMIN, creatorOf(admin, "cn=doas-after,cn=Enterprises"));
    }

    /** Creates an enterprise entry as the given subject (null: anonymously) and reads who created it. */
    private static String creatorOf(Subject subject, final String name) throws Exception {
        final LDAPFarm farm = LDAPFarm.getInstance();
        final BasicAttributes attributes = new BasicAttributes(true);
        attributes.put(new BasicAttribute("objectclass", "ixravioEnterprise"));
        // Only the create runs as the Subject. A null Subject runs the action with no Subject
        // attached.
        Subject.doAs(subject, (PrivilegedExceptionAction<Object>) () -> farm.getIxravioContext()
                .createSubcontext(name, attributes));
        // The read runs outside doAs, and creatorsName is operational, so it has to be requested
        // by name.
        return (String) farm.getIxravioContext().getAttributes(name, new String[] {"creatorsName"})
                .get("creatorsName").get();
    }
}
