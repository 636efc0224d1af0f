/*
 * Builds one schema object per entry type from three maps of LDAP search results and links them
 * into an inheritance and containment graph. Builder.build asks buildEntry for each remaining LDAP
 * entry, and building an entry first builds its ixravio superclasses, so inherited required and
 * optional values can be merged in. Each new entry adds itself to the derived map of every
 * ancestor it collects. Only after every entry exists does a second pass call buildChildren on
 * each one, turning allowed-child names into entry references. The builder uses up its input maps,
 * removing each search result as it is taken.
 */
package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.configuration.EntrySchema;
import com.ixravio.management.configuration.ValueSchema;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Schema for one entry type. It is built from the LDAP class definition, optional ixravio
 * attributes and optional static attributes, and it includes every value its ancestors declare.
 */
class LDAPEntrySchema implements EntrySchema
{

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.ldap.schema");

    /**
     * These are sentinels for ixravioSchemaAllowedNames. They are compared by set equality, so
     * "any" or "none" only has a special meaning when it is the attribute's single value.
     */
    private static final Set<String>  anySet      = new HashSet<String>();
    private static final Set<String>  noneSet     = new HashSet<String>();

    static
    {
        anySet.add("any");
        noneSet.add("none");
    }

    /**
     * Adds each value of the attribute to the set as a String. A null attribute leaves the set
     * unchanged, and repeated values collapse into one.
     */
    private static void copyAttributeIntoSet(Attribute a, Set<String> s) throws NamingException
    {

        if (a != null)
        {
            int size = a.size();
            for (int i = 0; i < size; i++)
            {
                s.add((String) a.get(i));
            }
        }
    }

    /**
     * Passed to toArray so the key sets come back as String arrays; an empty map yields this
     * zero-length array.
     */
    private static final String[] emptyStringArray = new String[0];

    private final String                      name;

    /**
     * Holds every ancestor, not only the direct superclasses, keyed case-insensitively by
     * translated name; isDerivedFrom and getDerivedFromNames read it.
     */
    private final Map<String, LDAPEntrySchema> parents;
    /**
     * Filled by the constructors of descendant entries built after this one, so it is complete
     * only once the builder has finished.
     */
    private final Map<String, LDAPEntrySchema> derived;
    /**
     * Not final because buildChildren replaces it. Until then its keys are the raw allowed-child
     * names and its values are null.
     */
    private Map<String, LDAPEntrySchema> children;

    /**
     * After the constructor, required and optional never share a key, because any name found in
     * both is removed from optional.
     */
    private final Map<String, ValueSchema>    required;
    private final Map<String, ValueSchema>    optional;

    /**
     * Union of required and optional, copied once at the end of the constructor.
     */
    private final Map<String, ValueSchema>    allValues;

    private final Set<String>                 allowedNames;

    private boolean                           allowAllNames;

    /**
     * Keeps only names that BaseLDAPSchema recognises as ixravio values and that the schema knows.
     * It stores each one under its translated name, and the map is case-insensitive. Any other
     * name is dropped without an error.
     */
    private Map<String, ValueSchema> buildValueList(Builder context, Attribute attrib, boolean isModifiable)
            throws NamingException, ManagementException
    {

        Map<String, ValueSchema> result = new CaseInsensitiveMap<ValueSchema>();
        if (attrib != null)
        {
            int size = attrib.size();
            for (int i = 0; i < size; i++)
            {
                String valueName = (String) attrib.get(i);
                if (BaseLDAPSchema.isIxravioValue(valueName))
                {
                    String realName = BaseLDAPSchema.getSchemaValueName(valueName);
                    if (context.hasValue(realName))
                    {

                        ValueSchema value = context.getValue(realName);
                        // Static attributes are passed false here, so any value they name is
                        // marked not modifiable on the object that context.getValue returned.
                        if (!isModifiable)
                        {
                            value.setModifiable(false);
                        }

                        result.put(realName, value);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Building an entry can recurse through context.buildEntry for each superclass, so the parents
     * are complete before this entry merges their values.
     */
    LDAPEntrySchema(String name, Attributes ldap, Attributes ixravio, Attributes staticAttribs, Builder context)
            throws NamingException, ManagementException
    {
        logger.entering("LDAPEntrySchema", "LDAPEntrySchema", new Object[] { name, ldap, ixravio, staticAttribs });
        this.name = name;
        parents = new CaseInsensitiveMap<LDAPEntrySchema>();
        // The attribute named by getSup lists the superclasses. Names that fail isIxravioEntry are
        // skipped, and a superclass that cannot be built (null) is ignored.
        Attribute parentNames = ldap.get(context.schema.getSup());
        if (parentNames != null)
        {
            int size = parentNames.size();
            for (int i = 0; i < size; i++)
            {
                String parentName = (String) parentNames.get(i);
                if (BaseLDAPSchema.isIxravioEntry(parentName))
                {
                    LDAPEntrySchema parent = context.buildEntry(parentName);
                    if (parent != null)
                    {
                        parents.put(parent.getName(), parent);
                        // Copying the parent's own parents makes the map transitive. For example,
                        // if C has superclass B and B has superclass A, then B.parents is {A} and
                        // C.parents is {B, A}.
                        parents.putAll(parent.parents);
                    }
                }
            }
        }

        derived = new CaseInsensitiveMap<LDAPEntrySchema>();

        required = buildValueList(context, ldap.get(context.schema.getMust()), true);
        optional = buildValueList(context, ldap.get(context.schema.getMay()), true);

        if (staticAttribs != null)
        {
            // Static values are put after the LDAP ones, so a name declared in both keeps the
            // unmodifiable static entry.
            required.putAll(buildValueList(context, staticAttribs.get(context.schema.getMust()), false));
            optional.putAll(buildValueList(context, staticAttribs.get(context.schema.getMay()), false));
        }

        // The iteration covers every ancestor, so this entry is registered in each ancestor's
        // derived map. The inherited maps are put last, so an inherited ValueSchema replaces this
        // entry's own one with the same name.
        Iterator<LDAPEntrySchema> it = parents.values().iterator();
        while (it.hasNext())
        {
            LDAPEntrySchema parent = it.next();
            parent.derived.put(name, this);
            required.putAll(parent.required);
            optional.putAll(parent.optional);
        }

        // A value that is required anywhere in the chain ends up only as required, even if this
        // entry or an ancestor lists it as optional.
        for (String key : required.keySet())
        {
            if (optional.containsKey(key))
            {
                optional.remove(key);
            }
        }

        allValues = new CaseInsensitiveMap<ValueSchema>();
        allValues.putAll(required);
        allValues.putAll(optional);

        allowedNames = new HashSet<String>();
        allowAllNames = false;
        if (ixravio != null)
        {
            copyAttributeIntoSet(ixravio.get("ixravioSchemaAllowedNames"), allowedNames);
            // With the single value "any", allowAllNames becomes true and the set ends empty. With
            // the single value "none", the set ends empty and allowAllNames stays false. With
            // {"any", "x"}, both strings are kept literally as allowed names.
            if (allowedNames.equals(anySet))
            {
                allowAllNames = true;
                allowedNames.removeAll(anySet);

            }
            else if (allowedNames.equals(noneSet))
            {
                allowedNames.removeAll(noneSet);
            }
        }
        // The allowed children are only recorded by name here, because the entries they name may
        // not have been built yet.
        children = new CaseInsensitiveMap<LDAPEntrySchema>();
        Set<String> initialChildSet = new HashSet<String>();
        if (ixravio != null)
        {
            copyAttributeIntoSet(ixravio.get("ixravioSchemaAllowedChildren"), initialChildSet);
            Iterator<String> keyIterator = initialChildSet.iterator();
            while (keyIterator.hasNext())
            {
                children.put(keyIterator.next(), null);
            }
        }
        logger.exiting("LDAPEntrySchema", "LDAPEntrySchema");
    }

    // Resolves the child names collected in the constructor into entries, including everything derived from them.
    void buildChildren(Builder context)
    {
        // The iterator keeps walking the old map after the field is replaced. A name with no built
        // entry is dropped. Each allowed child also brings in everything derived from it: if A is
        // allowed and has derived entries B and C, the result holds A, B and C.
        Iterator<String> it = children.keySet().iterator();
        children = new CaseInsensitiveMap<LDAPEntrySchema>();
        while (it.hasNext())
        {
            String childName = it.next();
            LDAPEntrySchema child = context.getEntry(childName);
            if (child != null)
            {
                children.put(child.getName(), child);
                children.putAll(child.derived);
            }
        }
    }

    /**
     * True for any ancestor, matched case-insensitively, and false for the entry's own name.
     */
    public boolean isDerivedFrom(String baseName)
    {
        return parents.containsKey(baseName);
    }

    public String[] getChildNames()
    {
        return children.keySet().toArray(emptyStringArray);
    }

    /**
     * Returns the first child, in the map's iteration order, that allows every name or lists
     * childName among its allowed names. It gives correct answers only after buildChildren has
     * run.
     */
    public EntrySchema getChildByConfigurationName(String childName) throws ManagementException
    {
        Iterator<LDAPEntrySchema> it = children.values().iterator();
        while (it.hasNext())
        {
            EntrySchema entrySchema = it.next();
            if (entrySchema.allowAllNames() || entrySchema.allowedNames().contains(childName))
            {
                return entrySchema;
            }
        }
        throw new ManagementException(logger, "Child does not exist: " + childName);
    }

    public Map<String, ValueSchema> getValues()
    {
        return allValues;
    }

    public Map<String, ValueSchema> getRequiredValues()
    {
        return required;
    }

    public Map<String, ValueSchema> getOptionalValues()
    {
        return optional;
    }

    public boolean isOptionalValue(String valueName)
    {
        return optional.containsKey(valueName);
    }

    public boolean isRequiredValue(String valueName)
    {
        return required.containsKey(valueName);
    }

    public String getName()
    {
        return name;
    }

    public boolean allowAllNames()
    {
        return allowAllNames;
    }

    public Set<String> allowedNames()
    {
        return allowedNames;
    }

    public String[] getDerivedFromNames()
    {
        return parents.keySet().toArray(emptyStringArray);
    }

    /**
     * Holds the raw search results and the cache of built entries. It is used by the constructors
     * for value lookups and recursive parent builds.
     */
    static class Builder
    {
        /**
         * Keyed by translated entry name. An entry is added only after its constructor returns, so
         * ancestors are stored before their descendants.
         */
        private Map<String, LDAPEntrySchema>  entries = new CaseInsensitiveMap<LDAPEntrySchema>();

        private BaseLDAPSchema                schema;

        private Map<String, SearchResult>     ldapEntries;
        private Map<String, SearchResult>     ixravioEntries;
        private Map<String, SearchResult>     staticLDAPEntries;

        Builder(BaseLDAPSchema schema, Map<String, SearchResult> ldapEntries, Map<String, SearchResult> ixravioEntries,
                Map<String, SearchResult> staticLDAPEntries)
        {
            this.schema = schema;
            this.ldapEntries = ldapEntries;
            this.ixravioEntries = ixravioEntries;
            this.staticLDAPEntries = staticLDAPEntries;
        }

        boolean hasValue(String name) throws ManagementException
        {
            return schema.hasValue(name);
        }

        ValueSchema getValue(String name) throws ManagementException
        {
            return schema.getValue(name);
        }

        LDAPEntrySchema getEntry(String name)
        {
            return entries.get(name);
        }

        Map<String, LDAPEntrySchema> build()
        {
            logger.logp(Level.FINEST, "BaseLDAPSchema.Builder", "build", "Building EntrySchema objects");
            // Each pass takes any remaining key. The loop depends on buildEntry removing that key
            // from ldapEntries, and recursive parent builds remove further keys, so it can finish
            // in fewer passes than the map's starting size.
            while (!ldapEntries.isEmpty())
            {
                String name = ldapEntries.keySet().iterator().next();
                try
                {
                    buildEntry(name);
                }
                catch (ManagementException e)
                {
                    logger.logp(Level.WARNING, "Builder", "build", "Caught exception building entry " + name, e);
                }
            }
            // Children are resolved in a second pass because an allowed child may have been built
            // after the entry that names it.
            logger.logp(Level.FINEST, "BaseLDAPSchema.Builder", "build", "Cross-referencing allowed children.");
            Iterator<LDAPEntrySchema> it = entries.values().iterator();
            while (it.hasNext())
            {
                LDAPEntrySchema entry = it.next();
                entry.buildChildren(this);
            }

            return entries;
        }

        LDAPEntrySchema buildEntry(String target) throws ManagementException
        {
            logger.entering("BaseLDAPSchema", "getEntry", target);
            // The translated name keys the cache and the ixravio map. The raw target keys the LDAP
            // map.
            String name = BaseLDAPSchema.getSchemaEntryName(target);
            if (entries.containsKey(name))
            {
                logger.exiting("BaseLDAPSchema", "getEntry");
                return entries.get(name);
            }
            // Removing the result before construction marks the entry as in progress. If a
            // superclass chain loops back here, the repeated request finds no result and returns
            // null, and the constructor ignores that parent.
            SearchResult ldapResult = ldapEntries.remove(target);
            if (ldapResult == null)
            {
                logger.exiting("BaseLDAPSchema", "getEntry", null);
                return null;
            }

            // Ixravio entries are keyed by the translated name. Static entries are keyed by the
            // static name derived from it.
            SearchResult ixravioResult = ixravioEntries.remove(name);
            SearchResult staticResult = staticLDAPEntries.remove(BaseLDAPSchema.getSchemaStaticEntryName(name));
            try
            {

                Attributes ixravioAttributes = null;
                if (ixravioResult != null)
                {
                    ixravioAttributes = ixravioResult.getAttributes();
                }

                Attributes staticAttributes = null;
                if (staticResult != null)
                {
                    staticAttributes = staticResult.getAttributes();
                }

                LDAPEntrySchema result = new LDAPEntrySchema(name, ldapResult.getAttributes(), ixravioAttributes,
                        staticAttributes, this);
                entries.put(name, result);
                logger.exiting("BaseLDAPSchema", "getEntry", result);
                return result;
            }
            catch (NamingException e)
            {
                logger.logp(Level.WARNING, "Builder", "buildEntry", "Caught exception building entry " + name, e);
                logger.exiting("BaseLDAPSchema", "getEntry", null);
                return null;
            }
        }
    }

}
