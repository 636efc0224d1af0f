package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.configuration.JVMConfiguration;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * An LDAP farm whose server URLs come from JVM configuration properties under PROPERTY_PREFIX.
 */
public class PropertyLDAPFarm extends LDAPFarm {
	
	/**
	 * The property prefix for which values are looked up.  Values are retrieved
	 * by concatenating an integer onto the end of this prefix, looking for values
	 * until no more exist.
	 */
	public static final String PROPERTY_PREFIX = "com.ixravio.management.LDAPURL.";
	
	private final int authSet;
	
	private PropertyLDAPFarm(int authSet) {
		this.authSet = authSet;
	}
	
	private PropertyLDAPFarm() {
		// -1 marks the default farm, and getReference reports it as "-1".
		this.authSet = -1;
	}

	@Override
	protected Iterator<String> createURLIterator() {
		ArrayList<String> urls = new ArrayList<String>();
		int index = 1;
		// An authSet below 1 reads PREFIX1, PREFIX2, and so on. Otherwise, for example with
		// authSet 3, it reads PREFIX3.1, PREFIX3.2, and so on. Reading stops at the first missing
		// index, so URLs after a gap are never used.
		if (authSet < 1) {
			while (JVMConfiguration.getString(PROPERTY_PREFIX + index) != null) {
				urls.add(JVMConfiguration.getString(PROPERTY_PREFIX + index));
				index++;
			}
		} else {
			while (JVMConfiguration.getString(PROPERTY_PREFIX + authSet + '.' + index) != null) {
				urls.add(JVMConfiguration.getString(PROPERTY_PREFIX + authSet + '.' + index));
				index++;
			}
		}
		// The order is reshuffled on every call, so successive iterators try the servers in
		// different orders.
		Collections.shuffle(urls);
		return urls.iterator();
	}
	
	/**
	 * Gets the default PropertyLDAPFarm.  The default is retrieved from values
	 * of the form <code>PROPERTY_PREFIX<i>n</i></code>, where <code><i>n</i></code>
	 * is an integer.  The first value which is <code>null</code> indicates that 
	 * there are no more values in the default farm.
	 * 
	 * @return the default PropertyLDAPFarm, or <code>null</code> if one could not be found.
	 */
	public static PropertyLDAPFarm getDefaultInstance() {
		return JVMConfiguration.getString(PROPERTY_PREFIX + "1") != null ?
				new PropertyLDAPFarm() : null;
	}
	
	/**
	 * Gets an instance of the method <code>getInstance(int authSet)</code> for
	 * a given <i>authSet</i> value.  The first value of the form 
	 * <code>PROPERTY_PREFIX<i>n1</i>.1</code> is used to determine if an
	 * instance can be retrieved, where <code><i>n1</i></code> is the <i>authSet</i>
	 * value and <code>PROPERTY_PREFIX</code> is prepended.
	 * 
	 * @param authSet the authentication set number to get the instance of.
	 * @return the PropertyLDAPFarm for the given <i>authSet</i> number.
	 */
	public static PropertyLDAPFarm getInstance(int authSet) {
		// Returns null when the first URL of the set is absent.
		return JVMConfiguration.getString(PROPERTY_PREFIX + authSet + ".1") != null ?
				new PropertyLDAPFarm(authSet) : null;
	}

	@Override
	public String getReference() {
		return String.valueOf(authSet);
	}
}
