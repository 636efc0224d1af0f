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
 * Map containing the schema for rules and values stored in an OpenDS LDAP server.
 *
 */
class OpenDSLDAPSchema extends BaseLDAPSchema {

	// Value attribute names
	private static final String SINGLE_VALUE = "SINGLE-VALUE";
	private static final String SUP = "SUP";
	private static final String NUMERICOID = "NUMERICOID";
	// Entry attribute names
	private static final String MAY = "MAY";
	private static final String MUST = "MUST";
	private static final String SYNTAX = "SYNTAX";
	private static final String SUBSTR = "SUBSTR";

	// Attributes to load
	private static final String[] valueAttributes = {SINGLE_VALUE, NUMERICOID, SYNTAX, SUBSTR};
	private static final String[] entryAttributes = {SUP, MAY, MUST};
	//Schema controls for values
	private static SearchControls valueSearchControls = new SearchControls(
			SearchControls.ONELEVEL_SCOPE, 0, 60000, valueAttributes, false,
			false);

	/**
	 * Constructs a new <code>OpenDSLDAPSchema</code> given an <code>LDAPNamingService</code>.
	 *
	 * @param service the naming service to use.
	 */
	public OpenDSLDAPSchema(LDAPNamingService service) {
		super(service, entryAttributes);
	}

	@Override
	protected synchronized void loadEntries() throws NamingServiceException {
		// quit if already loaded
		if (entries != null) {
			return;
		}
		logger.entering("OpenDSLDAPSchema", "loadEntries");
		try {
			// The schema context is opened here and always closed in the finally block. A failure
			// on close is ignored so it does not replace the result of the load.
			DirContext schemaContext = service.getIxravioConnection().getSchema("");
			try {
				// initialize the values map
				values = new CaseInsensitiveMap<ValueSchema>();
				// Only attribute definitions under either Ixravio OID range and named ixravio* are
				// read.
				NamingEnumeration<SearchResult> searchResults = schemaContext
						.search("AttributeDefinition", "&(|(NUMERICOID=1.3.6.1.4.1.1047.200.2500.*)"
								+ "(NUMERICOID=1.3.6.1.4.1.1047.200.2509.*))(NAME=ixravio*)",
								valueSearchControls);
				while (searchResults.hasMoreElements()) {
					addValue(searchResults.next());
				}
				
				entries = new CaseInsensitiveMap<>();

				logger.logp(Level.FINEST, "OpenDSLDAPSchema", "loadEntries", "Listing LDAP schema entries.");
				Map<String, SearchResult> ldapEntries = getLDAPSchemaEntries(schemaContext, "ClassDefinition",
						"&(NUMERICOID=1.3.6.1.4.1.1047.200.2000.*)(NAME=ixravio*Config)");
				logger.logp(Level.FINEST, "OpenDSLDAPSchema", "loadEntries", "Listing Guardian schema entries.");
				ldapEntries.putAll(getLDAPSchemaEntries(schemaContext, "ClassDefinition",
						"&(NUMERICOID=1.3.6.1.4.1.1047.200.2009.*)(NAME=ixravio*Config)"));
				logger.logp(Level.FINEST, "OpenDSLDAPSchema", "loadEntries", "Listing static LDAP schema entries.");
				Map<String, SearchResult> staticLDAPEntries = getLDAPSchemaEntries(schemaContext, "ClassDefinition",
						"NUMERICOID=1.3.6.1.4.1.1047.200.2005.*");
				logger.logp(Level.FINEST, "OpenDSLDAPSchema", "loadEntries", "Listing Ixravio schema entries.");
				Map<String, SearchResult> ixravioEntries = getIxravioSchemaEntries();

				logger.logp(Level.FINEST, "OpenDSLDAPSchema", "loadEntries", "Building EntrySchema objects");
				LDAPEntrySchema.Builder buildContext = new LDAPEntrySchema.Builder(
						this, ldapEntries, ixravioEntries, staticLDAPEntries);
				entries = new CaseInsensitiveMap<>(buildContext.build());		
			} finally {
				try {
					schemaContext.close();
				} catch (NamingException e) {}
			}
		} catch (NamingException e) {
			// Both maps are reset so the next call reloads everything instead of seeing a
			// half-built schema.
			values = null;
			entries = null;
			throw new NamingServiceException(logger, e);
		}
		logger.exiting("OpenDSLDAPSchema", "loadEntries");
	}

	@Override
	protected void loadValues() throws NamingServiceException {
		// After a successful load, entries is non-null, so this call returns immediately.
		loadEntries();
	}

	private void addValue(SearchResult result) {
		try {
			logger.entering("OpenDSLDAPSchema", "addValue", result);
			// Get the attributes
			Attributes attribs = result.getAttributes();
			if (attribs == null) {
				logger.exiting("OpenDSLDAPSchema", "addValue");
				return;
			}
			// process the result to determine the is value should be modifiable as
			// well as extract the name
			String name = result.getName();
			// Attribute definitions are named directly, with no "cn=" part. For example,
			// "ixravioFooBar" becomes "FooBar".
			if(!name.startsWith("ixravio")) {
				logger.exiting("OpenDSLDAPSchema", "addValue");
				return;
			}
			// Strip the "ixravio" prefix
			name = name.substring("ixravio".length());
			//Determine if the value represents an array or a single value.
			Attribute single = attribs.get(SINGLE_VALUE);
			//Result represents an array if the attribute does not exist or has no value.
			boolean doesArrayExist = single==null || single.get()==null;
			// An array is used when SINGLE-VALUE is missing or has no value.
			Attribute oidAttribute = attribs.get(NUMERICOID);
			// Proceed if the NUMERICOID exists
			if(oidAttribute != null) {
				String className = null;
				// The directory-string syntax is split by SUBSTR: with a substring rule the value
				// is a String, otherwise it is a Double.
				String syntax = (String)attribs.get(SYNTAX).get();

				if(syntax.equals("1.3.6.1.4.1.1466.115.121.1.44")){
					className = IXRAVIO_CONFIG_LONG;
				}else if(syntax.equals("1.3.6.1.4.1.1466.115.121.1.15")){
					if(attribs.get(SUBSTR) != null){
						className = IXRAVIO_CONFIG_STRING;
					}else{
						className = IXRAVIO_CONFIG_DOUBLE;
					}
				}else if(syntax.equals("1.3.6.1.4.1.1466.115.121.1.7")){
					className = IXRAVIO_CONFIG_BOOLEAN;
				}else if(syntax.equals("1.3.6.1.4.1.1466.115.121.1.5")){
					className = IXRAVIO_CONFIG_BINARY;
				}else if(syntax.equals("1.3.6.1.4.1.1466.115.121.1.24")){
					className = IXRAVIO_CONFIG_DATE;
				}else{
					// This exception is not a NamingException, so it is not caught here or in
					// loadEntries and reaches the caller.
					throw new IllegalArgumentException("Unidentified syntax: " + syntax);
				}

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
					logger.logp(Level.WARNING, "OpenDSLDAPSchema", "addValue", "Invalid schema for value " + name, e);
				}
			}	
			logger.exiting("OpenDSLDAPSchema", "addValue");
		} catch (NamingException e) {
			logger.logp(Level.INFO, "OpenDSLDAPSchema", "addValue", "Caught unexpected naming exception", e);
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
