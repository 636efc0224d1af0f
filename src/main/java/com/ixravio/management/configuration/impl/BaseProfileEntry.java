/*
 * Holds the shared state and value access for profile entries: a map of value names to values and
 * a map of child entries, both left null until the subclass's loadData fills them. Every getter,
 * setter and listing method calls loadData first, so data is fetched lazily on first use. Reads go
 * through verifyName, so an unknown name raises ValueNotFoundException before any cast. Writes are
 * checked against the read-only flag and the value schema before items changes, while saving and
 * child creation or deletion are left to subclasses. equals loads both sides and compares values
 * one by one, comparing arrays by content.
 */
package com.ixravio.management.configuration.impl;

import com.ixravio.management.configuration.EntrySchema;
import com.ixravio.management.configuration.IllegalOperationException;
import com.ixravio.management.configuration.ProfileEntry;
import com.ixravio.management.configuration.ProfileManager;
import com.ixravio.management.configuration.ValueNotFoundException;
import com.ixravio.management.configuration.ValueSchema;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.configuration.ConfigurationService;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Base implementation for profile entry classes.
 * 
 */
abstract class BaseProfileEntry implements ProfileEntry {

    protected static final Logger logger = ManagementLogger
            .getLogger("com.ixravio.management.configuration");
    /**
     * Zero-length typed array passed to toArray so the key sets come back as String[]; toArray
     * allocates a new array of the right size whenever the keys don't fit in it.
     */
    private static final String[] stringArray = new String[0];

    /**
     * Value name to value; null means not loaded yet, which is the test the loadData
     * implementations use to load only once.
     */
    protected Map<String, Object> items = null;
    protected final Path path;
    /**
     * Child name to child entry; filled together with items by loadData, so any code reading it
     * must call loadData first.
     */
    protected Map<String, ProfileEntry> profileItems = null;
    /**
     * Set once by the constructor; when true, set and delete throw IllegalOperationException
     * before loading anything.
     */
    private final boolean readOnly;
    protected final ConfigurationService service;

    protected BaseProfileEntry(ConfigurationService service, Path path,
            boolean readOnly) {
        this.readOnly = readOnly;
        this.path = path;
        this.service = service;
    }

    protected abstract void loadData() throws ManagementException;

    public abstract void saveChanges() throws ManagementException;

    public abstract ProfileEntry createChildEntry(String name)
            throws ManagementException;

    public abstract void deleteChildEntry(String name)
            throws ManagementException;

    @Override
    public String toString() {
        return "Profile at " + this.path.toString();
    }

    protected Path getPath() {
        return this.path;
    }
    
    /**
     * Compares two arrays to see if they are equal.
     * @param a1 array
     * @param a2 array
     * @return true if the arrays are of the same type, have the same number of elements
     * and have the same contents
     */
    private static boolean arrayEquals(Object a1, Object a2) {
        // require same object type and same length
        if (!a2.getClass().equals(a1.getClass()))
            return false;
        // Class equality includes the component type, so an Integer[] never equals a Long[]
        // holding the same numbers, and an int[] never equals an Integer[].
        int length = Array.getLength(a1);
        if (length != Array.getLength(a2))
            return false;
        
        // then compare each component
        for (int i = 0; i < length; i++) {
            // Array.get boxes primitive elements, so primitive arrays compare by value through the
            // wrapper's equals; for example {1, null} matches {1, null}, while {1, 2} against {1,
            // 3} fails at index 1.
            Object v = Array.get(a1, i);
            if (v == null) {
                // v is null so both array values need to be null
                if (Array.get(a2, i) != null)
                    return false;
            } else {
                // then direct compare
                if (!v.equals(Array.get(a2, i)))
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * Compares a map of name-value pairs with the entry's actual data.
     * @param otherItemMap map to compare
     * @return true if the values are all the same
     */
    private boolean compareItemMap(Map<String, Object> otherItemMap) {
        // should be equal, as they're both loaded
        if (items == null)
            return otherItemMap == null;
        
        // make sure they're both the same entries
        if (otherItemMap == null)
            return false;
        // Equal sizes plus a match for every key of the other map is what stands in for comparing
        // the key sets.
        if (items.size() != otherItemMap.size())
            return false;
        
        // check each item
        Iterator<Map.Entry<String, Object>> it = otherItemMap.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            Object otherValue = entry.getValue();
            // A key missing from items yields null here, the same as a key left with null by
            // delete, so either case matches a null in the other map.
            Object thisValue = items.get(entry.getKey());
            if (thisValue == null) {
                if (otherValue != null)
                    return false;
            } else {
                if (otherValue == null) {
                    return false;
                }
                // Arrays need arrayEquals because an array's own equals is identity; when only one
                // side is an array, the comparison falls to equals below and fails.
                if (otherValue.getClass().isArray() &&
                        thisValue.getClass().isArray()) {
                    // treat arrays specially
                    if (!arrayEquals(thisValue, otherValue))
                        return false;
                } else if (!thisValue.equals(otherValue)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Step 1: Identity
        if (o == this) {
            return true;
        }
        // Step 2: Check classes for equality
        if (o == null || !this.getClass().equals(o.getClass())) {
            return false;
        }
        BaseProfileEntry other = (BaseProfileEntry) o;
        // Step 3: Ensure entries are loaded
        try {
            // Both sides are loaded before comparing, so equals may call the configuration
            // service, and any load failure is reported as not equal rather than thrown.
            other.loadData();
            loadData();
        } catch (ManagementException e) {
            return false;
        }
        // Step 4: Compare entries (should be equal if paths are equal, but to
        // be safe...)
        return compareItemMap(other.items)
                && this.profileItems.equals(other.profileItems);
    }

    /**
     * Uses only the path, so hashing never triggers a load.
     */
    @Override
    public int hashCode() {
        // Must override because equals() is overridden.
        return path.hashCode();
    }

    /**
     * Generates a ValueNotFoundException if the value does not exist.
     * 
     * @param name
     * @throws ValueNotFoundException
     * @throws ManagementException
     */
    protected void verifyName(String name) throws ManagementException {
        loadData();
        // containsKey rather than a null check lets a name that delete left with a null value
        // pass, and get then returns null.
        if (!items.containsKey(name)) {
            throw new ValueNotFoundException(logger, this, name);
        }
    }

    public Object get(String name) throws ManagementException {
        verifyName(name);
        return items.get(name);
    }

    public int getInt(String name) throws ManagementException {
        verifyName(name);
        // The cast to Number accepts any stored numeric type: a stored Double 2.7 gives 2, and a
        // Long beyond int range keeps only its low 32 bits.
        return ((Number) items.get(name)).intValue();
    }

    public Integer[] getIntArray(String name) throws ManagementException {
        verifyName(name);
        // The stored array object itself is returned, so changing its elements changes the entry's
        // value in place.
        return (Integer[]) items.get(name);
    }

    public boolean getBoolean(String name) throws ManagementException {
        verifyName(name);
        // A null left by delete makes booleanValue throw NullPointerException; a stored
        // non-Boolean throws ClassCastException.
        return ((Boolean) items.get(name)).booleanValue();
    }

    public Boolean[] getBooleanArray(String name) throws ManagementException {
        verifyName(name);
        return (Boolean[]) items.get(name);
    }

    public long getLong(String name) throws ManagementException {
        verifyName(name);
        return ((Number) items.get(name)).longValue();
    }

    public Long[] getLongArray(String name) throws ManagementException {
        verifyName(name);
        return (Long[]) items.get(name);
    }

    public String getString(String name) throws ManagementException {
        verifyName(name);
        return (String) items.get(name);
    }

    public String[] getStringArray(String name) throws ManagementException {
        verifyName(name);
        return (String[]) items.get(name);
    }

    public double getDouble(String name) throws ManagementException {
        verifyName(name);
        return ((Number) items.get(name)).doubleValue();
    }

    public Double[] getDoubleArray(String name) throws ManagementException {
        verifyName(name);
        return (Double[]) items.get(name);
    }

    public String[] getValueNames() throws ManagementException {
        loadData();
        return items.keySet().toArray(stringArray);
    }

    public boolean hasValue(String name) throws ManagementException {
        loadData();
        // Also true for a deleted name, because delete keeps the key with a null value.
        return items.containsKey(name);
    }

    public void set(String name, Object value) throws ManagementException {
        logger.entering("BaseProfileEntry", "set", new Object[] { name, value });
        if (readOnly) {
            throw new IllegalOperationException(logger,
                    "Can't modify read-only entry.");
        }
        // Loading first ensures items exists for the put, and since loadData loads only while
        // items is null, a later call won't replace this change.
        loadData();
        // The schema is looked up by value name in the service-wide schema, not by this entry's
        // path.
        ValueSchema et = getValueSchema(name);
        if (!et.isModifiable()) {
            throw new IllegalOperationException(logger,
                    "Value is not modifiable!");
        }
        if (et.isArray()) {
            // arrays can only be stored as arrays
            if (value == null || !value.getClass().isArray()) {
                throw new IllegalOperationException(logger,
                        "Object passed in to setArray is not an array!");
            }
            // With schema type Integer an Integer[] passes, but an int[] fails because int.class
            // is not assignable to Integer.class, and a Number[] fails as well.
            if (!et.getType().isAssignableFrom(
                    value.getClass().getComponentType())) {
                throw new IllegalOperationException(logger,
                        "Array component type does not match entry component type!");
            }
            // Arrays are stored as passed, with no conversion, keeping the caller's reference.
            items.put(name, value);
        } else {
            // A null value passes this check and is handed to convertToValue.
            if (value != null && value.getClass().isArray()) {
                throw new IllegalOperationException(logger, "Value " + name
                        + " is not of array type!");
            }
            // all other types must be converted and stored as objects
            Object realValue = et.convertToValue(value);
            // A null conversion result means a type mismatch; the empty-string case goes through
            // delete, so its checks apply and clearing a required value throws.
            if (realValue == null) {
                throw new IllegalOperationException(logger,
                        "Entry is not of correct type!");
            } else if (realValue.equals("")) {
                // empty string means delete
                delete(name);
            } else {
                items.put(name, realValue);
            }
        }
        logger.exiting("BaseProfileEntry", "set");
    }

    /**
     * Only an alias: set applies the array rules from the schema, so passing a non-array for an
     * array value still throws.
     */
    public void setArray(String name, Object array)
            throws ManagementException{
        set(name, array);
    }

    public void setInt(String name, int value) throws ManagementException {
        set(name, new Integer(value));
    }

    public void setBoolean(String name, boolean value)
            throws ManagementException {
        set(name, value);
    }

    public void setLong(String name, long value) throws ManagementException {
        set(name, new Long(value));
    }

    public void setString(String name, String value)
            throws ManagementException {
        set(name, value);
    }

    public void setDouble(String name, double value)
            throws ManagementException {
        set(name, new Double(value));
    }

    public void delete(String name) throws ManagementException {
        if (readOnly) {
            throw new IllegalOperationException(logger,
                    "Can't modify read-only entry.");
        }
        loadData();
        // Whether a value is required comes from the path-based entry schema, while modifiability
        // comes from the value schema.
        EntrySchema et = getSchema();
        ValueSchema vt = getValueSchema(name);
        if (!vt.isModifiable()) {
            throw new IllegalOperationException(logger,
                    "Entry is not modifiable!");
        }
        if (et.isRequiredValue(name)) {
            throw new IllegalOperationException(logger,
                    "Entry is required!");
        }
        // Removing and then putting null leaves the key present with a null value, so hasValue
        // stays true, get returns null, and getInt and similar getters throw NullPointerException
        // when unboxing.
        items.remove(name);
        items.put(name, null);
    }

    public ValueSchema getValueSchema(String name)
            throws ManagementException {
        return this.service.getSchema().getValue(name);
    }

    public EntrySchema getSchema() throws ManagementException {
        return ProfileManager.getSchemaByPath(this.path,
                this.service.getLdapFarm());
    }

    public boolean hasChildEntry(String name) throws ManagementException {
        loadData();
        return profileItems.containsKey(name);
    }

    public ProfileEntry getChildEntry(String name) throws ManagementException {
        loadData();
        // An unknown name throws IllegalOperationException rather than returning null.
        if (profileItems.containsKey(name)) {
            return profileItems.get(name);
        }
        throw new IllegalOperationException(logger,
                "Child entry with name " + name + " does not exist!");
    }

    public String[] listChildEntries() throws ManagementException {
        loadData();
        return profileItems.keySet().toArray(stringArray);
    }

}
