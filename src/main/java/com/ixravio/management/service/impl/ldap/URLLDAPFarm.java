package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.service.ldap.InvalidServerException;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.util.Collections;
import java.util.Iterator;

/**
 * URLLDAPFarm is an LDAP farm that just has one LDAP server.
 */
public class URLLDAPFarm extends LDAPFarm {

    private final String ldapURL;

    /**
     * Constructs a new URLLDAPFarm that connects to the given URL to locate
     * an LDAP server.
     *
     * @param	url		the LDAP url of the server to connect to.
     */
    public URLLDAPFarm(String url) {
        ldapURL = url;
    }

    @Override
    protected Iterator<String> createURLIterator() throws InvalidServerException {
        // Yields exactly one URL, so this farm never fails over to another server.
        return Collections.singleton(ldapURL).iterator();
    }

    @Override
    public String getReference() {
        // The URL itself serves as the farm's reference.
        return ldapURL;
    }
}
