package com.ixravio.management.test;

import com.ixravio.management.security.authentication.SubjectUtil;
import com.ixravio.management.service.ldap.LDAPFarm;

import javax.security.auth.Subject;

/**
 * A test method of a ManagementBaseTestCase runs as the Subject logged in with the
 * configuration that config/config.properties lists, under the security manager and the allow-all
 * policy.
 */
public class ManagementBaseTestCaseTest extends ManagementBaseTestCase {

    public void testRunsAsTheLoggedInSubject() throws Exception {
        assertNotNull(System.getSecurityManager());
        Subject subject = SubjectUtil.getSubject();
        assertNotNull(subject);
        assertEquals(TestDirectory.ADMIN, SubjectUtil.getUsername(subject));
        assertEquals("ldaptest://localhost:38389", getConfigValue(CONFIG_LDAP_URL));
        assertEquals(TestDirectory.MANAGEMENT_DN, LDAPFarm.getInstance().getIxravioContext().getNameInNamespace());
    }
}
