package com.ixravio.management.service.configuration;

import com.ixravio.management.configuration.ProfileSchema;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.NamingService;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.Path;

import java.util.Map;

/**
 * An interface that provides access to configuration data for the system.  This service extends NamingService, but
 * it also provides a method to retrieve all data related to a given service or server.
 */
public interface ConfigurationService extends NamingService {

    /**
     * Class representing data associated with a path.
     */
    public class Entry {

        /**
         * Attribute values stored at the path. The field is public, mutable and null until
         * assigned, since Entry declares no constructor.
         */
        public Map<String, Object> values;

        /**
         * Nested entries below the path, each with its own values and children, so one Entry can
         * describe a whole subtree.
         */
        public Map<String, Entry> children;
    }

    /**
     * Method to retrieve all values and children for the given path.
     *
     * @param path
     * @return
     * @throws com.ixravio.management.exception.ManagementException
     */
    Entry getAllAttributes(Path path) throws ManagementException;

    /**
     * Method to retrieve the static configuration entries.
     *
     * @return
     * @throws com.ixravio.management.exception.ManagementException
     */
    Entry getStaticAttributes() throws ManagementException;

    /**
     * Method to set all values for the given path.
     *
     * @param path
     * @param values
     * @throws com.ixravio.management.exception.ManagementException
     */
    void setAttributes(Path path, Map<String, ?> values) throws ManagementException;

    /**
     * Retrieve the schema for the target application profile(s) as a ProfileSchema.
     *
     * @return The profile schema.
     * @throws NamingServiceException If no schemas are found for target application profile(s) or the schemas cannot be parsed.
     */
    public ProfileSchema getSchema() throws NamingServiceException;
}
