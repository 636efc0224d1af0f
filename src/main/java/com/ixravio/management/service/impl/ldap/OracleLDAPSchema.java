package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.configuration.IllegalOperationException;
import com.ixravio.management.configuration.ValueSchema;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.util.Map;
import java.util.logging.Level;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Map containing the schema for rules and values stored in an Oracle LDAP server.
 *
 */


class OracleLDAPSchema extends BaseLDAPSchema {

	// Value attribute names
	private static final String SINGLE_VALUE = "SINGLE-VALUE";
	private static final String SUP = "SUP";
	private static final String NUMERICOID = "NUMERICOID";
	// Entry attribute names
	private static final String MAY = "MAY";
	private static final String MUST = "MUST";

	// Attributes to load
	private static final String[] valueAttributes = {SINGLE_VALUE, SUP, NUMERICOID};
	private static final String[] entryAttributes = {SUP, MAY, MUST};
	//Schema controls for values
	private static SearchControls valueSearchControls = new SearchControls(
			SearchControls.ONELEVEL_SCOPE, 0, 60000, valueAttributes, false,
			false);

	/**
	 * Constructs a new <code>OracleLDAPSchema</code> given an <code>LDAPNamingService</code>.
	 *
	 * @param service the naming service to use.
	 */
	public OracleLDAPSchema(LDAPNamingService service) {
		super(service, entryAttributes);
	}

	@Override
	protected synchronized void loadEntries() throws NamingServiceException {
		// quit if already loaded
		if (entries != null) {
			return;
		}
		logger.entering("OracleLDAPSchema", "loadEntries");
		try {
			// The schema context is always closed in the finally block. Errors on close are
			// ignored.
			DirContext schemaContext = service.getIxravioConnection().getSchema("");
			try {
				// initialize the values map
				values = new CaseInsensitiveMap<ValueSchema>();
				NamingEnumeration<SearchResult> searchResults = schemaContext
						.search("AttributeDefinition", "&(|(NUMERICOID=1.3.6.1.4.1.1047.200.2500.*)"
								+ "(NUMERICOID=1.3.6.1.4.1.1047.200.2509.*))(NAME=ixravio*)",
								valueSearchControls);
				while (searchResults.hasMoreElements()) {
					addValue(searchResults.next());
				}
				
				entries = new CaseInsensitiveMap<>();

				logger.logp(Level.FINEST, "OracleLDAPSchema", "loadEntries", "Listing LDAP schema entries.");
				Map<String, SearchResult> ldapEntries = getLDAPSchemaEntries(schemaContext, "ClassDefinition",
						"&(NUMERICOID=1.3.6.1.4.1.1047.200.2000.*)(NAME=ixravio*Config)");
				logger.logp(Level.FINEST, "OracleLDAPSchema", "loadEntries", "Listing Guardian schema entries.");
				ldapEntries.putAll(getLDAPSchemaEntries(schemaContext, "ClassDefinition",
						"&(NUMERICOID=1.3.6.1.4.1.1047.200.2009.*)(NAME=ixravio*Config)"));
				logger.logp(Level.FINEST, "OracleLDAPSchema", "loadEntries", "Listing static LDAP schema entries.");
				Map<String, SearchResult> staticLDAPEntries = getLDAPSchemaEntries(schemaContext, "ClassDefinition",
						"NUMERICOID=1.3.6.1.4.1.1047.200.2005.*");
				logger.logp(Level.FINEST, "OracleLDAPSchema", "loadEntries", "Listing Ixravio schema entries.");
				Map<String, SearchResult> ixravioEntries = getIxravioSchemaEntries();

				logger.logp(Level.FINEST, "OracleLDAPSchema", "loadEntries", "Building EntrySchema objects");
				LDAPEntrySchema.Builder buildContext = new LDAPEntrySchema.Builder(
						this, ldapEntries, ixravioEntries, staticLDAPEntries);
				entries.putAll(buildContext.build());		
			} finally {
				try {
					schemaContext.close();
				} catch (NamingException e) {}
			}
		} catch (NamingException e) {
			// Both maps are reset so the next call reloads from scratch.
			values = null;
			entries = null;
			throw new NamingServiceException(logger, e);
		}
		logger.exiting("OracleLDAPSchema", "loadEntries");
	}

	@Override
	protected void loadValues() throws NamingServiceException {
		// Values are built by loadEntries. Once entries is loaded this call returns immediately.
		loadEntries();
	}

	private void addValue(SearchResult result) {
		try {
			logger.entering("OracleLDAPSchema", "addValue", result);
			// Get the attributes
			Attributes attribs = result.getAttributes();
			if (attribs == null) {
				logger.exiting("OracleLDAPSchema", "addValue");
				return;
			}
			// extract the required object class attribute for value
			Attribute supAttrib = attribs.get(SUP);
			// If there is not an appropriate SUP this is not a valid value.
			if(supAttrib == null) {
				logger.exiting("OracleLDAPSchema", "addValue");
				return;
			}
			// process the result to determine the is value should be modifiable as
			// well as extract the name
			String name = result.getName();
			// Attribute definitions are named directly. For example, "ixravioFooBar" becomes
			// "FooBar". The check is case-sensitive.
			if(!name.startsWith("ixravio")) {
				logger.exiting("OracleLDAPSchema", "addValue");
				return;
			}
			// Strip the "ixravio" prefix
			name = name.substring("ixravio".length());
			//Determine if the value represents an array or a single value.
			Attribute single = attribs.get(SINGLE_VALUE);
			//Result represents an array if the SINGLE-VALUE attribute does not exist or has no value.
			boolean doesArrayExist = single==null || single.get()==null;
			Attribute oidAttribute = attribs.get(NUMERICOID);
			Attribute attribClass = attribs.get(SUP);
			// Only classes whose names start with "ixravioConfig" are kept. That name is used
			// directly as the key into arrayClasses and singletonClasses.
			String className = (String)attribClass.get();
			// Proceed if the class is a valid Ixravio class and if the OID exists
			if(className.startsWith("ixravioConfig") && oidAttribute != null) {

				//Determine if value is updatable
				String oid = (String)oidAttribute.get();
				// A NUMERICOID with no value makes the value read-only.
				boolean modify = oid == null ? false : BaseLDAPSchema.isIxravioAttribute(oidAttribute);

				// create the value
				try {
					if(doesArrayExist){
						values.put(name, ValueSchema.getInstance(name, arrayClasses.get(className), modify));
					} else {
						values.put(name, ValueSchema.getInstance(name, singletonClasses.get(className), modify));
					}
				} catch (IllegalOperationException e) {
					logger.logp(Level.WARNING, "OracleLDAPSchema", "addValue", "Invalid schema for value " + name, e);
				}
			}	
			logger.exiting("OracleLDAPSchema", "addValue");
		} catch (NamingException e) {
			logger.logp(Level.INFO, "OracleLDAPSchema", "addValue", "Caught unexpected naming exception", e);
		}
	}

	@Override
	public String getMust() {
		return MUST;
	}

	@Override
	public String getMay() {
		return MAY;
	}

	@Override
	public String getSup() {
		return SUP;
	}



}
