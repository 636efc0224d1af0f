/*
 * Provides an abstract LDAP-backed ProfileSchema that maps between schema names and
 * Ixravio-prefixed LDAP names, and maps LDAP value type names to the Java classes used for single
 * and multi-valued settings. Subclasses supply loadEntries and loadValues, which fill the entries
 * and values maps. Each public getter calls its loader first and then reads the map, so the maps
 * start null and are only read after a load. The search helpers run one-level searches with a 60
 * second limit and return case-insensitive maps of results for the loaders to use.
 */
package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.configuration.EntrySchema;
import com.ixravio.management.configuration.ProfileSchema;
import com.ixravio.management.configuration.ValueSchema;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Support class that wraps part of an LDAP schema.
 */
abstract class BaseLDAPSchema implements ProfileSchema
{
    /**
     * Logger to use.
     */
    protected static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.ldap.schema");

    /**
     * Maps each ixravioConfig type name to the Java class of a single value; both DirString and
     * Binary map to String.
     */
    protected final static HashMap<String,Class<?>> singletonClasses = new HashMap<String, Class<?>>();
    /**
     * Same keys as singletonClasses, but giving the array class used for multi-valued settings.
     */
    protected final static HashMap<String, Class<?>> arrayClasses = new HashMap<String, Class<?>>();

    protected static final String IXRAVIO_CONFIG_BOOLEAN = "ixravioConfigBoolean";
    protected static final String IXRAVIO_CONFIG_INT = "ixravioConfigInt";
    protected static final String IXRAVIO_CONFIG_STRING = "ixravioConfigString";
    protected static final String IXRAVIO_CONFIG_LONG = "ixravioConfigLong";
    protected static final String IXRAVIO_CONFIG_DOUBLE = "ixravioConfigDouble";
    protected static final String IXRAVIO_CONFIG_DIR_STRING = "ixravioConfigDirString";
    protected static final String IXRAVIO_CONFIG_BINARY = "ixravioConfigBinary";
    protected static final String IXRAVIO_CONFIG_DATE = "ixravioConfigDate";
    
    /**
     * Entry object classes are named prefix + name + suffix, so "Foo" gives "ixravioFooConfig".
     */
    protected static final String entryPrefix = "ixravio";
    protected static final String entrySuffix = "Config";
    
    protected static final String attribPrefix = "ixravio";
    
    /**
     * Names built with this end in "ConfigData", so isIxravioEntry does not accept them.
     */
    protected static final String entryStaticSuffix = "ConfigData";
    
    private static final String attribRelationshipSuffix = "Relationship";
    
    /**
     * The cn value is read back as the map key in getIxravioSchemaEntries, so it must stay in this
     * list.
     */
    private static final String ixravioEntryAttributes[] = {
        "ixravioSchemaAllowedChildren",
        "ixravioSchemaAllowedNames",
        "cn"
    };

    /**
     * Searches one level deep with no count limit and a 60000 ms time limit. It returns only the
     * listed attributes and no objects, and does not dereference links.
     */
    private static final SearchControls ixravioEntrySearchControls
        = new SearchControls (SearchControls.ONELEVEL_SCOPE,
                              0,
                              60000,
                              ixravioEntryAttributes,
                              false,
                              false);
    
    /**
     * Built per instance in the constructor from the subclass's attribute list.
     */
    private final SearchControls entrySearchControls;
    
    /**
     * The trailing dot means a prefix match accepts only OIDs below this arc, so "...2509.1"
     * matches but "...25091" does not.
     */
    public static final String GUARDIAN_OID_PATTERN = "1.3.6.1.4.1.1047.200.2509.";
    public static final String ESM_OID_PATTERN = "1.3.6.1.4.1.1047.200.2500.";
    
    /**
     * A list of Ixravio OID patterns to recognize both LDAP and ESM/Guardian OIDs.
     */
    protected static final List<String> ESM_PATTERN_LIST =
        new ArrayList<String>();

    /**
     * Runs once when the class loads, before any lookup in the two maps or the pattern list.
     * Guardian is checked before ESM.
     */
    static
    {
        singletonClasses.put(IXRAVIO_CONFIG_BOOLEAN, Boolean.class);
        singletonClasses.put(IXRAVIO_CONFIG_INT, Integer.class);
        singletonClasses.put(IXRAVIO_CONFIG_STRING, String.class);
        singletonClasses.put(IXRAVIO_CONFIG_LONG, Long.class);
        singletonClasses.put(IXRAVIO_CONFIG_DOUBLE, Double.class);
        singletonClasses.put(IXRAVIO_CONFIG_DIR_STRING, String.class);
        singletonClasses.put(IXRAVIO_CONFIG_BINARY, String.class);
        singletonClasses.put(IXRAVIO_CONFIG_DATE, Date.class);

        arrayClasses.put(IXRAVIO_CONFIG_BOOLEAN, Boolean[].class );
        arrayClasses.put(IXRAVIO_CONFIG_INT, Integer[].class );
        arrayClasses.put(IXRAVIO_CONFIG_STRING, String[].class);
        arrayClasses.put(IXRAVIO_CONFIG_LONG, Long[].class);
        arrayClasses.put(IXRAVIO_CONFIG_DOUBLE, Double[].class);
        arrayClasses.put(IXRAVIO_CONFIG_DIR_STRING, String[].class);
        arrayClasses.put(IXRAVIO_CONFIG_BINARY, String[].class);
        arrayClasses.put(IXRAVIO_CONFIG_DATE, Date[].class);
        
        ESM_PATTERN_LIST.add(GUARDIAN_OID_PATTERN);
        ESM_PATTERN_LIST.add(ESM_OID_PATTERN);
    }

    /**
     * Returns true or false depending on whether the OID in the inAttribute
     * argument matches any of the patterns in the static
     * <code>ESM_PATTERN_LIST</code> array.
     * @param inAttribute   attribute containing the OID to check.
     * @return              true if the OID in the attribute matches.
     */
    protected static boolean isIxravioAttribute (Attribute inAttribute){
        for (int patternIndex = 0; patternIndex < ESM_PATTERN_LIST.size();
                patternIndex++) {
            // A NamingException from reading the value is swallowed, and the loop moves on to the
            // next pattern.
            try{
                // Only the attribute's first value is tested, as a string prefix.
                if(inAttribute.get().toString().startsWith(ESM_PATTERN_LIST.get(patternIndex))){
                    return true;
                }
            }
            catch(NamingException ne){}
        }
        // Reached when no pattern matched, including when every read threw.
        return false;
            
    }
    
    /**
     * Precondition: name passes isIxravioEntry. "ixravioFooConfig" gives "Foo", and "ixravioConfig"
     * gives the empty string.
     */
    static String getSchemaEntryName (String name)
    {
        return name.substring (entryPrefix.length(), name.length() - entrySuffix.length());
    }
    
    static boolean isIxravioEntry (String name)
    {
        // The match is case-sensitive: "ixravioFooConfig" passes and "IxravioFooConfig" fails.
        return name.startsWith(entryPrefix) && name.endsWith(entrySuffix);
    }
    
    /**
     * Any name starting with "ixravio" passes, including entry names such as "ixravioFooConfig".
     */
    static boolean isIxravioValue (String name)
    {
        return name.startsWith (attribPrefix);
    }
    
    /**
     * This is the inverse of getLDAPValueName: "ixravioFoo" gives "Foo".
     */
    static String getSchemaValueName (String name)
    {
        // The prefix is not checked here; a name shorter than seven characters makes substring
        // throw StringIndexOutOfBoundsException.
        return name.substring (attribPrefix.length());
    }
    
    static String getLDAPEntryName (String name)
    {
        // "Foo" gives "ixravioFooConfig", the inverse of getSchemaEntryName.
        return entryPrefix + name + entrySuffix;
    }

    static String getLDAPValueName (String name)
    {
        return attribPrefix + name;
    }

    static String getSchemaStaticEntryName (String name)
    {
        // "Foo" gives "ixravioFooConfigData".
        return entryPrefix + name + entryStaticSuffix;
    }
    
    /**
     * "Foo" gives "ixravioFooRelationship", which isIxravioValue also accepts.
     */
    static String getLDAPRelationshipName (String name)
    {
        return attribPrefix + name + attribRelationshipSuffix;
    }
    
    public BaseLDAPSchema (LDAPNamingService service, String entryAttributes[])
    {
        // Kept for getIxravioSchemaEntries, which searches through the service's Ixravio
        // connection.
        this.service = service;
        // Same search shape as the Ixravio entry search, but it returns the attributes the subclass
        // asks for.
        entrySearchControls = new SearchControls (SearchControls.ONELEVEL_SCOPE,
                                                  0,
                                                  60000,
                                                  entryAttributes,
                                                  false,
                                                  false);
    }
    
    /**
     * Must leave entries non-null, since the entry getters read it right after this call. It runs
     * on every such call.
     */
    protected abstract void loadEntries() throws NamingServiceException;
    
    /**
     * Must leave values non-null for the value getters. It runs on every such call.
     */
    protected abstract void loadValues() throws NamingServiceException;
    
    protected abstract String getMust();
    
    protected abstract String getMay();
    
    protected abstract String getSup();
    
    /**
     * Searches the given context rather than the service connection. Results are keyed by their
     * name relative to root, and the case-insensitive map means names differing only in case keep
     * the last result.
     */
    protected Map<String, SearchResult> getLDAPSchemaEntries(DirContext context, String root, String searchString) throws NamingException
    {
        NamingEnumeration <SearchResult> searchResults = context.search( root, searchString, entrySearchControls );
        Map<String, SearchResult> resultMap = new CaseInsensitiveMap<SearchResult>();
        
        while ( searchResults.hasMoreElements() )
        {
            SearchResult result = searchResults.next();
            resultMap.put( result.getName(), result );
        }
        
        return resultMap;
    }
    
    protected Map<String, SearchResult> getIxravioSchemaEntries() throws NamingException
    {
        // Searches the fixed schema-detail container with the shared Ixravio entry controls.
        NamingEnumeration<SearchResult> searchResults =
            service.getIxravioConnection().search ("cn=Entries,cn=Schema,cn=Data",
                                                  "(objectclass=ixravioSchemaDetail)",
                                                  ixravioEntrySearchControls);
        Map<String, SearchResult> resultMap = new CaseInsensitiveMap<SearchResult>();
        
        while (searchResults.hasMoreElements())
        {
            SearchResult result = searchResults.next();
            Attribute cn = result.getAttributes().get ("cn");
            // Keys by the first cn value, so two details with the same cn in any case keep only
            // the later one.
            resultMap.put ((String)cn.get(), result);
        }
        
        return resultMap;
    }

    /**
     * Get Ixravio schema profile entries.
     * @return set of profile entries
     */
    public Set<String> getEntries() throws NamingServiceException
    {
        // The returned set is the key view of the current entries map.
        loadEntries();
        return entries.keySet();
    }
    
    public boolean hasEntry (String name) throws NamingServiceException
    {
        // Lookups use whatever key rules the subclass's map applies.
        loadEntries();
        return entries.containsKey (name);
    }
    
    public EntrySchema getEntry (String name) throws NamingServiceException
    {
        loadEntries();
        // Returns null for an unknown name rather than throwing.
        return entries.get (name);
    }

    public Set<String> getValues() throws NamingServiceException 
    {
        // The returned set is the key view of the current values map.
        loadValues();
        return values.keySet();
    }
    
    public boolean hasValue (String name) throws NamingServiceException
    {
        loadValues();
        return values.containsKey (name);
    }
    
    public ValueSchema getValue (String name) throws NamingServiceException 
    {
        loadValues();
        // Returns null for an unknown name rather than throwing.
        return values.get (name);
    }

    protected final LDAPNamingService service;
    /**
     * Null until the first loadEntries call fills it.
     */
    protected Map<String, EntrySchema> entries = null;
    /**
     * Null until the first loadValues call fills it.
     */
    protected Map<String, ValueSchema> values = null;
}
