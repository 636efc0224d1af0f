/*
 * Stores a name and password on a Subject with SubjectUtil, then reads them back while that
 * Subject is current under Subject.doAs. It also checks what SubjectUtil does outside doAs and for
 * a Subject that has a name but no password. The lambda returns the values in an array, so the
 * assertions on them run after doAs has ended.
 */
package com.ixravio.management.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

import org.junit.Test;

/**
 * A name and password on a Subject, read back inside Subject.doAs.
 */
public class SubjectUtilTest {

    @Test
    public void readsCredentialsOfTheCurrentSubject() {
        final Subject subject = new Subject();
        // The name is passed with spaces around it, and the first assertion expects "alice", so
        // the stored name is trimmed.
        SubjectUtil.addToSubject(subject, " alice ", "secret");

        String[] read = Subject.doAs(subject, (PrivilegedAction<String[]>) () -> {
            Subject current = SubjectUtil.getSubject();
            assertSame(subject, current);
            UsernamePrincipal principal = SubjectUtil.getUserPrincipal(current, null);
            return new String[] {SubjectUtil.getUsername(current), SubjectUtil.getPassword(current),
                SubjectUtil.getPasswordForPrincipal(current, principal)};
        });
        assertEquals("alice", read[0]);
        assertEquals("secret", read[1]);
        assertEquals("secret", read[2]);

        // Outside any doAs there is no current Subject, so getSubject returns null.
        assertNull(SubjectUtil.getSubject());
        Subject nameOnly = new Subject();
        nameOnly.getPrincipals().add(new UsernamePrincipal("bob"));
        // Even inside doAs, the test expects getSubject to return null when the current Subject
        // has a name but no password.
        assertNull(Subject.doAs(nameOnly, (PrivilegedAction<Subject>) SubjectUtil::getSubject));
        // A missing password makes getPassword throw rather than return null.
        assertThrows(SecurityException.class, () -> SubjectUtil.getPassword(nameOnly));
        // A name that is only blanks is refused when the principal is built.
        assertThrows(IllegalArgumentException.class, () -> new UsernamePrincipal("  "));
    }
}
