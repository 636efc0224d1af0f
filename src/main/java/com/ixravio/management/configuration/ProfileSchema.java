package com.ixravio.management.configuration;

import com.ixravio.management.exception.ManagementException;

import java.util.Set;

/**
 * The definition of what provides schema information about the entries in a Profile. Entries are collections of
 * elements that may contain both profile values and other profile entries. Most of the methods listed relate to the
 * proper way to access the schema values defined by the initializer.
 * <br/>
 * 
 * 
 * @see com.ixravio.management.configuration.EntrySchema
 * @see com.ixravio.management.configuration.ValueSchema
 */
public interface ProfileSchema
{
    /**
     * Gets the names of all the entries currently defined for this schema. The returned set will be empty
     * if current entry does not contain any subentries.
     * 
     * @return A set of the entries defined for this entry's schema.
     * @throws IllegalOperationException - Thrown if there is a problem retrieving a schema statement
     */
    public Set<String> getEntries() throws ManagementException;

    /**
     * Gets a check if an entry currently exists for the name currently defined for this entry's schema.
     * 
     * @return <code>true</code> if the schema has an entry corresponding to the given name
     * @throws IllegalOperationException - Thrown if there is a problem retrieving a schema statement
     */
    public boolean hasEntry(String name) throws ManagementException;

    /**
     * Gets the schema for the entry defined by the given name.
     * 
     * @return The Schema retrieved from the provider
     * @throws InvalidPathException - Thrown if the entry schema doesn't contain the entry name
     * @throws IllegalOperationException - Thrown if there is a problem retrieving a schema statement
     */
    public EntrySchema getEntry(String entryName) throws ManagementException;

    /**
     * Gets the names of all the values currently defined for this schema. The returned set will be empty
     * if current entry does not contain any values.
     * 
     * @return A set of the values defined for this entry's schema.
     * @throws IllegalOperationException - Thrown if there is a problem retrieving a schema statement
     */
    public Set<String> getValues() throws ManagementException;

    /**
     * Gets a check if a value currently exists for any of the names currently defined for this entry's schema.
     * 
     * @return <code>true</code> if the schema has a value corresponding to the given name
     * @throws IllegalOperationException - Thrown if there is a problem retrieving a schema statement
     */
    public boolean hasValue(String name) throws ManagementException;

    /**
     * Gets the value schema specified.
     * 
     * @param valueName The name of the value to get.
     * @return The value schema.
     * @throws InvalidPathException - If the property name is not defined by the schema
     * @throws IllegalOperationException - Thrown if there is a problem retrieving a schema statement
     */
    public ValueSchema getValue(String valueName) throws ManagementException;
}
