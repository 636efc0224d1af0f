/*
 * Stand-in for the authorization policy factory of another component, which can't be had here.
 * It hands out the allow-all ManagementPolicy, so the test base's security manager allows what
 * its tests do.
 */
package com.ixravio.services.security.authorization;

import com.ixravio.management.security.authorization.permission.ManagementPolicy;

import java.security.Policy;

public class AuthPolicyFactory {

    /**
     * @param loader the class loader of the caller (not used by this stand-in)
     * @return the policy to install
     */
    public static Policy getPolicy(ClassLoader loader) {
        return ManagementPolicy.getPolicyInstance();
    }
}
