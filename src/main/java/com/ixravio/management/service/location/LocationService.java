package com.ixravio.management.service.location;

import com.ixravio.management.Server;
import com.ixravio.management.Service;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.NamingService;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.Path;

import java.util.Map;
import java.util.Set;

import javax.management.remote.JMXServiceURL;

/**
 * LocationService is an extension of NamingService that provides methods
 * related to querying service locations and relationship data.
 * Another way to think of it is a service location service.  Clients should use this when trying
 * to discover services by name.
 *
 */
public interface LocationService extends NamingService {
    /**
     * Property for Server to record the timestamp of the last check in.
     */
    public static final String SERVER_PROP_CHECKIN = "LastCheckedInDateTime";

    /**
     * Retrieves a set of services which match the specified enterprise and name
     * information.
     * 
     * @param enterpriseName the enterprise the services are registered under
     * @param serviceName the logical name of a service
     * @param properties additional properties for the query
     * @return a Set object with all relevant service information
     * @throws ManagementException when an error occurs
     */
    public Set<Service> listServices(String enterpriseName, String serviceName, Map<String, ?> properties)
            throws ManagementException;

    /**
     * Retrieves a set of services of the given name.
     * 
     * @param serviceName the logical name of a service
     * @param properties additional properties for the query
     * @return a Set object with all relevant service information
     * @throws ManagementException when an error occurs
     */
    public Set<Service> listGlobalServices(String serviceName, Map<String, ?> properties) throws ManagementException;

    /**
     * Adds a reference to the service into the services directory.
     * 
     * @param path the path of the service that is being added to the directory.
     * @param serviceType the type of the service (@see Service)
     * @param properties optional properties for this service.
     * @throws ManagementException
     */
    public void addService(Path path, int serviceType, Map<String, ?> properties) throws ManagementException;

    /**
     * Adds a service location to the services directory.
     * 
     * @param path the path to add the location to
     * @param properties build properties for this server.
     * @return true if the server was added as a result of this method being called.
     * @throws ManagementException
     */
    public boolean addServer(Path path, Map<String, ?> properties) throws ManagementException;

    /**
     * Adds a service location to the services directory.
     * 
     * @param path the path to add the location to
     * @param properties build properties for this server.
     * @param parentProperties additional properties for the server's parent entry.
     * @return true if the server was added as a result of this method being called.
     * @throws ManagementException
     */
    public boolean addServer(Path path, Map<String, ?> properties, Map<String, ?> parentProperties)
            throws ManagementException;

    /**
     * Gets a single server from the location server at the given path, or null if none exists.
     * 
     * @param path the path to look for the server at
     * @return the first server at this path, or null
     * @throws ManagementException
     */
    public Server getServer(Path path) throws ManagementException;

    /**
     * Creates a JMX URL for connecting to the server specified
     * 
     * @param path the server to connect to
     * @return the JMX URL that can be used to connect to the specified server
     * @throws ManagementException
     */
    public JMXServiceURL createURL(Path path) throws ManagementException;

    /**
     * Adds a relationship for this path.
     * 
     * @param path the path to add the relationship for
     * @param relationshipName the name of the relationship type to add
     * @param relationship the target path of the relationship
     * @throws ManagementException
     */
    public void addRelationship(Path path, String relationshipName, String[] relationship) throws ManagementException;

    /**
     * Deletes a relationship for this path.
     * 
     * @param path the path to remove the relationship for
     * @param relationshipName the name of the relationship type to remove
     * @param relationship the target path of the relationship
     * @throws ManagementException
     */
    public void deleteRelationship(Path path, String relationshipName, String[] relationship)
            throws ManagementException;

    /**
     * Returns all paths that match this path and any specified relationship criteria.
     * 
     * @param path the path to query
     * @param relationships the relationship criteria, where the key is the relationship name
     * @return the matching paths
     * @throws ManagementException
     */
    public String[] searchRelationships(Path path, Map<String, ?> relationships) throws ManagementException;

    /**
     * Searches for all servers at this path matching the specified criteria.
     * 
     * @param enterpriseName the enterprise to search down from as the root of the search
     * @param criteria the criteria to use to filter servers
     * @return the set of all servers matching the search criteria
     * @throws ManagementException
     */
    public Set<Server> searchServers(String enterpriseName, Map<String, ?> criteria) throws ManagementException;

    /**
     * Creates the given subpath.
     * 
     * @param newPath the path to be created.
     * @throws NamingServiceException
     */
    public void createSubpath(Path newPath) throws NamingServiceException;

    /**
     * Bulk adds relationships for the set of attributes specified.
     * 
     * @param path the base path of the relationship request.
     * @param relationships a map of the relationships and their attributes.
     * @throws NamingServiceException
     */
    public void bulkAddRelationships(Path path, Map<String, String[]> relationships) throws NamingServiceException;

    /**
     * Bulk deletes relationships for the set of attributes specified.
     * 
     * @param path the base path of the relationship request.
     * @param relationships a map of the relationships and their attributes.
     * @throws NamingServiceException
     */
    public void bulkDeleteRelationships(Path path, Map<String, String[]> relationships) throws NamingServiceException;
}
