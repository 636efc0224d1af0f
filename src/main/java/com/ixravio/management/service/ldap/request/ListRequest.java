/*
 * Lists the immediate children of a named context as name-and-class pairs and drains the
 * enumeration into an array before returning. enumerate closes the enumeration in a finally block,
 * so the listing is released even if reading a later element throws.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import java.util.ArrayList;

import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class ListRequest extends AbstractLDAPRequest<NameClassPair[]> {
	private String nameS;
	private Name nameN;

    public ListRequest(String name){
    	nameS = name;
    }
    public ListRequest(Name name){
    	nameN = name;
    }

	@Override
	protected NameClassPair[] doWork(DirContext target) throws NamingException {
		if (nameS != null)
			return enumerate(target.list(nameS));
		else
			return enumerate(target.list(nameN));
	}

	/**
	 * An empty listing yields a zero-length array, not null.
	 */
	private NameClassPair[] enumerate(NamingEnumeration<NameClassPair> e) throws NamingException {
		ArrayList<NameClassPair> results = new ArrayList<NameClassPair>();
		try {
			while(e.hasMore()) {
				results.add(e.next());
			}
		} finally {
			e.close();
		}
		return results.toArray(new NameClassPair[results.size()]);
	}
}
