package com.ixravio.management.configuration;

import com.ixravio.management.exception.ManagementException;

/**
 * Abstracts a configuration entry.
 * 
 *
 */
public interface ProfileEntry {

    /**
     * Lists the names of the child entries within this entry.
     * 
     * @return Returns the names of the child entries.
     * @throws ManagementException
     */
    String[] listChildEntries() throws ManagementException;
    	
    /**
     * Obtains a specific child entry within this entry.
     * 
     * @param childName The name of the child entry to look for.
     * @return Returns the child entry when found, otherwise it throws
     * a {@code ManagementException}.
     * @throws ManagementException
     */
    ProfileEntry getChildEntry(String childName) throws ManagementException;
	
    /**
     * Creates a new child entry and adds it to this entry.
     * 
     * @param childName The name of the child to create.
     * @return Returns the newly created child entry.
     * @throws ManagementException
     */
    ProfileEntry createChildEntry(String childName) throws ManagementException;
    
    /**
     * Removes a specific child entry from this entry.
     * 
     * @param childName The name of the child entry to be removed.
     * @throws ManagementException
     */
    void deleteChildEntry(String childName) throws ManagementException;
    
    /**
     * Checks to see if a specific child entry is within this entry.
     * 
     * @param childName The name of the child to look for.
     * @return Returns true if the child entry is found. False otherwise.
     * @throws ManagementException
     */
    boolean hasChildEntry(String childName) throws ManagementException;
    
    /**
     * Obtains a configuration object associated with the provided
     * name, which can be of any supported configuration object type.
     * 
     * @param configurationName The name of the configuration object.
     * @return The configuration object or {@code null} if not found.
     * @throws ManagementException
     */
    Object get(String configurationName) throws ManagementException;
    
    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as an int.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The value associated with the provided name.
     * @throws ManagementException When the value cannot be found.
     */
    int getInt(String configurationName) throws ManagementException;

    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as an array of integers.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The values associated with the provided name.
     * @throws ManagementException When the configuration cannot be found.
     */
    Integer[] getIntArray(String configurationName) throws ManagementException;
    
    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as a boolean..
     * @param configurationName Name of the configuration value to retrieve.
     * @return The value associated with the provided name.
     * @throws ManagementException Wrapper of all internal exceptions.
     */
    boolean getBoolean(String configurationName) throws ManagementException;

    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as an array of booleans.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The values associated with the provided name.
     * @throws ManagementException When the configuration cannot be found.
     */
    Boolean[] getBooleanArray(String configurationName) throws ManagementException;

    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as long.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The value associated with the provided name.
     * @throws ManagementException Wrapper of all internal exceptions.
     */
    long getLong(String configurationName) throws ManagementException;
    
    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as an array of longs.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The values associated with the provided name.
     * @throws ManagementException When the configuration cannot be found.
     */
    Long[] getLongArray(String configurationName) throws ManagementException;
    
    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as a string.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The value associated with the provided name.
     * @throws ManagementException When the configuration cannot be found.
     */
    String getString(String configurationName) throws ManagementException;
    
    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as an array of strings.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The values associated with the provided name.
     * @throws ManagementException When the configuration cannot be found.
     */
    String[] getStringArray(String configurationName) throws ManagementException;
    
    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as a double.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The value associated with the provided name.
     * @throws ManagementException When the configuration cannot be found.
     */
    double getDouble(String configurationName) throws ManagementException;

    /**
     * Gets the value associated to a specific configuration key obtaining
     * it as an array of doubles.
     * @param configurationName Name of the configuration value to retrieve.
     * @return The values associated with the provided name.
     * @throws ManagementException When the configuration cannot be found.
     */
    Double[] getDoubleArray(String configurationName) throws ManagementException;
    
    /**
     * Obtains the schema for this entry.
     * 
     * @return The schema for this entry.
     * @throws ManagementException
     */
    EntrySchema getSchema() throws ManagementException;
    
    /**
     * Obtains the list of all defined value keys
     * within this entry.
     * 
     * @return The array of defined value keys.
     * @throws ManagementException
     */
    String[] getValueNames() throws ManagementException;
    
    /**
     * Checks to see if the provided name is a defined
     * value within this entry.
     * 
     * @param valueName The name of the value to look for.
     * @return True if the value is found within this
     * entry. False otherwise.
     * @throws ManagementException
     */
    boolean hasValue(String valueName) throws ManagementException;
    
    /**
     * Sets an object into this entity.
     * 
     * @param name The name of the object to set into this entity.
     * @param object The object to set into this entity.
     * @throws ManagementException
     */
    void set(String name, Object object) throws ManagementException;
    
    /**
     * Sets an array of objects into this entity. If the values
     * are already set they will be replaced with this new 
     * set of values.
     * 
     * @param name The name of the value.
     * @param array The value to set.
     * @throws ManagementException
     */
    void setArray(String name, Object array) throws ManagementException;
    
    /**
     * Puts an int value into this entity.
     * 
     * @param name The name of the int value to set into this entity.
     * @param newValue The value to set.
     * @throws ManagementException
     */
    void setInt(String name, int newValue) throws ManagementException;

    /**
     * Puts a boolean value into this entity.
     * 
     * @param name The name of the boolean value to set into this entity.
     * @param newValue The value to set.
     * @throws ManagementException
     */
    void setBoolean(String name, boolean newValue) throws ManagementException;
    
    /**
     * Puts a long value into this entity.
     * 
     * @param name The name of the long value to set into this entity.
     * @param newValue The value to set
     * @throws ManagementException
     */
    void setLong(String name, long newValue) throws ManagementException;
    
    /**
     * Puts an string value into this entity.
     * 
     * @param name The name of the string value to set into this entity.
     * @param newValue The value to set
     * @throws ManagementException
     */
    void setString(String name, String newValue) throws ManagementException;
    
    /**
     * Puts a double value into this entity.
     * 
     * @param name The name of the double value to set into this entity.
     * @param newValue The value to set
     * @throws ManagementException
     */    
    void setDouble(String name, double newValue) throws ManagementException;

    /**
     * Deletes a value in this entry.
     * 
     * @param name The name of the value to delete.
     * @throws ManagementException
     */
    void delete(String name) throws ManagementException;
    
    /**
     * Saves changes made to this entry.
     * 
     * @throws ManagementException
     */
    void saveChanges() throws ManagementException;
    
    /**
     * Gets the schema associated with the requested value.
     * 
     * @param name The name of the requested value.
     * @return The schema associated to the requested value or null.
     * @throws ManagementException
     */
    ValueSchema getValueSchema(String name) throws ManagementException;
}
