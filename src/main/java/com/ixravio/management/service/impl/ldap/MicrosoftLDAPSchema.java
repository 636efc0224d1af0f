package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.configuration.IllegalOperationException;
import com.ixravio.management.configuration.ValueSchema;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.util.HashMap;
import java.util.Iterator;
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
 * Map containing the schema for rules and values stored in a Microsoft LDAP server.
 *
 */
class MicrosoftLDAPSchema extends BaseLDAPSchema {

	/**
	 * omSyntax is read only to choose a value class through omSyntax_ConfigMapping; isSingleValued
	 * picks the array or singleton form; attributeID must be a Ixravio OID.
	 */
	private static final String OM_SYNTAX = "omSyntax";
	private static final String IS_SINGLE_VALUE = "isSingleValued";
	private static final String ATTRIBUTE_ID = "attributeID";

	// entry attribute names
	private static final String SUB_CLASS_OF = "subClassOf";
	private static final String MAY_CONTAIN = "mayContain";
	private static final String MUST_CONTAIN = "mustContain";
	private static final String GOVERNS_ID = "governsID";

	// Attributes to load
	private static final String[] valueAttributes = {IS_SINGLE_VALUE, OM_SYNTAX, ATTRIBUTE_ID};
	/**
	 * governsID is not handled by the base class. The local getLDAPSchemaEntries filters on it, so
	 * it has to stay in this list for the searches to return it.
	 */
	private static final String[] entryAttributes = {SUB_CLASS_OF, MAY_CONTAIN, MUST_CONTAIN, GOVERNS_ID};

	//Schema controls for values
	private static final SearchControls valueSearchControls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 60000, valueAttributes, false, false);
	//Map from an omSyntax (string) to an identified value class name (string)
	private static final HashMap<String, String> omSyntax_ConfigMapping = new HashMap<String, String>();

	/*
	 * Build the omSyntax to class name mapping.
	 */
	static {
		// Keys are matched against the raw omSyntax attribute value as a string. An attribute
		// whose syntax is not listed here is skipped by addValue without any log entry.
		omSyntax_ConfigMapping.put("1" ,IXRAVIO_CONFIG_BOOLEAN);
		omSyntax_ConfigMapping.put("18",IXRAVIO_CONFIG_DOUBLE);
		omSyntax_ConfigMapping.put("2", IXRAVIO_CONFIG_INT);
		omSyntax_ConfigMapping.put("65",IXRAVIO_CONFIG_LONG);
		omSyntax_ConfigMapping.put("64",IXRAVIO_CONFIG_STRING);
	}

	/**
	 * Set once in the constructor from the root DSE and used as the search base for every schema
	 * lookup.
	 */
	private String schemaDN = null;

	/**
	 * Constructs a new <code>MicrosoftLDAPSchema</code> given an <code>LDAPNamingService</code>.
	 *
	 * @param service the naming service to use.
	 */
	public MicrosoftLDAPSchema(LDAPNamingService service) throws NamingServiceException {
		super(service, entryAttributes);
		try {
			// Only the first value of schemaNamingContext is used. An empty value list is reported
			// as a NamingServiceException, just like a directory error.
			Attributes nameContextAttributes = service.getRootConnection().getAttributes("", new String[]{"schemaNamingContext"});
			NamingEnumeration<?> partitions = nameContextAttributes.get("schemaNamingContext").getAll();
			if (partitions.hasMoreElements()) {
				schemaDN = partitions.next().toString();
			} else {
				throw new NamingServiceException(logger, "Unable to retrieve the schema DN for ActiveDirectory.");
			}
		} catch (NamingException e) {
			throw new NamingServiceException(logger, "Unable to retrieve the schema DN for ActiveDirectory.", e);
		}
	}

	@Override
	protected synchronized void loadEntries() throws NamingServiceException {
		// quit if already loaded
		if (entries != null) {
			return;
		}
		logger.entering("MicrosoftLDAPSchema", "loadEntries");
		// Values are loaded before the builder is given this schema. loadValues returns at once if
		// the values are already loaded.
		loadValues();
		entries = new CaseInsensitiveMap<>();
		try {
			DirContext rootContext = service.getRootConnection();
			logger.logp(Level.FINEST, "MicrosoftLDAPSchema", "loadEntries", "Listing LDAP schema entries.");
			// Both OID ranges are merged into one map. On a duplicate name the entry from the
			// later range replaces the earlier one.
			Map<String, SearchResult> ldapEntries = getLDAPSchemaEntries(rootContext, schemaDN,
					"(cn=ixravio*Config)", "1.3.6.1.4.1.1047.200.2000.");
			logger.logp(Level.FINEST, "MicrosoftLDAPSchema", "loadEntries", "Listing guardian schema entries.");
			ldapEntries.putAll(getLDAPSchemaEntries(rootContext, schemaDN, "(cn=ixravio*Config)",
					"1.3.6.1.4.1.1047.200.2009."));
			logger.logp(Level.FINEST, "MicrosoftLDAPSchema", "loadEntries", "Listing static LDAP schema entries.");
			// This search uses the broader cn=ixravio* filter, so static entries need not end in
			// Config.
			Map<String, SearchResult> staticLDAPEntries = getLDAPSchemaEntries(rootContext, schemaDN,
					"(cn=ixravio*)", "1.3.6.1.4.1.1047.200.2005.");
			logger.logp(Level.FINEST, "MicrosoftLDAPSchema", "loadEntries", "Listing Ixravio schema entries.");
			Map<String, SearchResult> ixravioEntries = getIxravioSchemaEntries();

			logger.logp(Level.FINEST, "MicrosoftLDAPSchema", "loadEntries", "Building EntrySchema objects");
			LDAPEntrySchema.Builder buildContext = new LDAPEntrySchema.Builder(
					this, ldapEntries, ixravioEntries, staticLDAPEntries);
			entries.putAll(buildContext.build());
		} catch (NamingException e) {
			// Resetting to null lets the next call retry instead of returning a partial map.
			// Values already loaded are kept.
			entries = null;
			throw new NamingServiceException(logger, e);
		}
		logger.exiting("MicrosoftLDAPSchema", "loadEntries");
	}

	@Override
	protected synchronized void loadValues() throws NamingServiceException {
		// quit if already loaded
		if (values != null) {
			return;
		}
		logger.entering("MicrosoftLDAPSchema", "loadValues");
		// initialize the values map
		values = new CaseInsensitiveMap<ValueSchema>();
		try {
			DirContext schemaRoot = service.getRootConnection();
			NamingEnumeration<SearchResult> searchResults = schemaRoot.search(schemaDN, "(cn=ixravio*)", valueSearchControls);
			while (searchResults.hasMoreElements()) {
				addValue(searchResults.next());
			}	
		} catch (NamingException e) {
			// Same reset as for entries, so a failed load is retried on the next call.
			values = null;
			throw new NamingServiceException(logger, e);
		}
		logger.exiting("MicrosoftLDAPSchema", "loadValues");
	}

	private void addValue(SearchResult result) {
		try {
			logger.entering("MicrosoftLDAPSchema", "addValue", result);
			// Get the attributes
			Attributes attribs = result.getAttributes();
			if (attribs == null) {
				logger.exiting("MicrosoftLDAPSchema", "addValue");
				return;
			}
			// Make sure it is a Ixravio object
			Attribute oidAttribute = attribs.get(ATTRIBUTE_ID);
			if(oidAttribute == null || !BaseLDAPSchema.isIxravioAttribute(oidAttribute)) {
				logger.exiting("MicrosoftLDAPSchema", "addValue");
				return;
			}
			// extract the required omSyntax attribute for value
			Attribute omAttrib = attribs.get(OM_SYNTAX);
			// If there is not an appropriate omSyntax this is not a valid value.
			if(omAttrib == null) {
				logger.exiting("MicrosoftLDAPSchema", "addValue");
				return;
			}
			// process the result to determine the is value should be modifiable as
			// well as extract the name
			String name = result.getName().split("=")[1];
			// The result name is a relative DN. For example, "cn=ixravioFooBar" splits to
			// "ixravioFooBar", and stripping the prefix gives "FooBar". The prefix check is
			// case-sensitive.
			if(!name.startsWith("ixravio")) {
				logger.exiting("MicrosoftLDAPSchema", "addValue");
				return;
			}
			// Strip the "ixravio" prefix
			name = name.substring("ixravio".length());
			//Determine if the value represents an array or a single value.
			Attribute single = attribs.get(IS_SINGLE_VALUE);
			//Result represents an array if isSingleValued attribute does not exist or if the value is false.
			boolean doesArrayExist = single == null || single.get()==null || single.get().toString().equalsIgnoreCase("false");
			// verify the omSyntax is supported
			if(omSyntax_ConfigMapping.containsKey(omAttrib.get())) {
				String className = omSyntax_ConfigMapping.get(omAttrib.get());			
				// The same check already passed at the top of this method, so every value built
				// here is modifiable.
				boolean modify = BaseLDAPSchema.isIxravioAttribute(oidAttribute);

				// create the value
				try {
					// An array is used when isSingleValued is missing, has no value, or equals
					// "false" in any case.
					if(doesArrayExist){
						values.put(name, ValueSchema.getInstance(name, arrayClasses.get(className), modify));
					} else {
						values.put(name, ValueSchema.getInstance(name, singletonClasses.get(className), modify));
					}
				} catch (IllegalOperationException e) {
					// A rejected value is logged and skipped, and the other results still load.
					logger.logp(Level.WARNING, "MicrosoftLDAPSchema", "addValue", "Invalid schema for value " + name, e);
				}
			}	
			logger.exiting("MicrosoftLDAPSchema", "addValue");
		} catch (NamingException e) {
			// Naming errors are logged per result and not rethrown, so one bad schema object does
			// not abort loadValues.
			logger.logp(Level.INFO, "MicrosoftLDAPSchema", "addValue", "Caught unexpected naming exception", e);
		}
	}

	/*
	 * Keeps only the entries whose governsID starts with parseString, keyed by the
	 * part of the name after '='.
	 */
	protected Map<String, SearchResult> getLDAPSchemaEntries(DirContext context, String root, String searchString, String parseString) throws NamingException {
		Map<String, SearchResult> initialResults = super.getLDAPSchemaEntries(context, root, searchString);
		Map<String, SearchResult> finalResults = new HashMap<String, SearchResult>();
		// A null parseString yields an empty map, not the unfiltered results.
		if(parseString != null){
			Iterator<Map.Entry<String, SearchResult>> it = initialResults.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SearchResult> entry = it.next();
				SearchResult result = entry.getValue();
				Attribute attributeID = result.getAttributes().get("governsID"); 
				if(attributeID != null && attributeID.get().toString().startsWith(parseString)){
					if(entry.getKey().indexOf("=")> -1){
						// "cn=ixravioXConfig" is stored as "ixravioXConfig". Keys without '=' are
						// kept as they are. The map here is case-sensitive.
						String normalizedName = entry.getKey().split("=")[1];
						finalResults.put(normalizedName, entry.getValue());
					}
					else{
						finalResults.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return finalResults;
	}

	@Override
	public String getMust() {
		return MUST_CONTAIN;
	}

	@Override
	public String getMay() {
		return MAY_CONTAIN;
	}

	@Override
	public String getSup() {
		return SUB_CLASS_OF;
	}

	/**
	 * Returns the value class name for an omSyntax, or null if that syntax is not mapped.
	 */
	public Object getValueClassName(String omSyntax) {
		return omSyntax_ConfigMapping.get(omSyntax);
	}
}
