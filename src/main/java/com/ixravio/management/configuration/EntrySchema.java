package com.ixravio.management.configuration;

import com.ixravio.management.exception.ManagementException;

import java.util.Map;
import java.util.Set;

/**
 * Abstracts the content and structure of a configuration entry.
 * 
 *
 */
public interface EntrySchema {

    /**
     * The schema logical name. The schema name is independent of
     * the entry name or child entry name. It is used to define
     * the content of entry and sub-entries.
     * 
     * @return The schema name.
     */
    String getName();

    /**
     * Derived schema names.
     * 
     * @return The names of the schemas from which this schema is derived.
     * @throws ManagementException
     */
    String[] getDerivedFromNames() throws ManagementException;

    /**
     * Checks to see wheter this schema object is derived from another named schema.
     * @param schemaName Name of schema to test.
     * @return True if this schema is derived from the provided parent schema name.
     * @throws ManagementException
     */
    boolean isDerivedFrom(String schemaName) throws ManagementException;
        
    /**
     * Gets the names of the sub-entries that can be defined
     * inside the entry.
     * 
     * @return The names of the sub-entries that can be defined
     * inside the entry.
     */
    String[] getChildNames();
    
    /**
     * Gets the schema for an entry's sub-entry.
     * 
     * @param childName The name of the sub-entry to get its schema.
     * @return The schema for an entry's sub-entry.
     * @throws ManagementException
     */
    EntrySchema getChildByConfigurationName(String childName) throws ManagementException;
    
    /**
     * Returns the attributes not identified as
     * sub-entries.
     * 
     * @return The value schemas of the attributes not identified as
     * sub-entries, keyed by name.
     */
    Map<String, ValueSchema> getValues() throws ManagementException;
    
    /**
     * Returns the required attributes not identified as
     * sub-entries.
     * 
     * @return The value schemas of the required values, keyed by name.
     */
    Map<String, ValueSchema> getRequiredValues() throws ManagementException;    
    
    /**
     * Returns the optional attributes not identified as
     * sub-entries.
     * 
     * @return The value schemas of the optional values, keyed by name.
     */
    Map<String, ValueSchema> getOptionalValues() throws ManagementException;    
    
    /**
     * Checks to see if a specific value is required.
     * 
     * @param valueName The name of the value to check.
     * @return True if the value is required, false otherwise.
     */
    boolean isRequiredValue(String valueName);
    
    /**
     * Checks to see if a specific value is optional.
     * 
     * @param valueName The name of the value to check.
     * @return True if the value is optional, false otherwise.
     */
    boolean isOptionalValue(String valueName);
    
    /**
     * Checks to see if this schema allows any names as child nodes or values.
     * @return True if the schema allows any names.
     */
    boolean allowAllNames();
    
    /**
     * Gets the allowed names as sub-nodes or values for this schema.
     * @return The allowed names.
     */
    Set<String> allowedNames();
}
