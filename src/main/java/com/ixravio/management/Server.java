package com.ixravio.management;

import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.util.Set;

import javax.management.remote.JMXServiceURL;

/**
 * Interface the provides access to Fusion Middleware
 * managed server.
 * 
 *
 */
public interface Server {

    /**
     * Property used to specify the configuration profile
     * currently in use by the server.
     */
    public static final String PROPERTY_CONFIG_PROFILE = "ConfigProfile";
    /**
     * Property used to indicate that the server is proxied
     * by a specific class loader, allowing management
     * domain classes to work inside the managed server.
     */
    public static final String PROPERTY_SERVER_PROXIED = "ServerProxied";

    /** @return Configuration entry denoting enterprise name */
    String getEnterpriseName();

    /** @return Configuration entry denoting node name */
    String getNodeName();

    /** @return this manager name */
    String getServerName();
    
    /**
     * Returns this manager's configuration profile name.
     * 
     * @return The name of the configuration profile used to configure
     * this environment or {@literal null} if not specified.
     */
    String getProfileName();

    /**
     * List services available on this manager.
     *
     * @return this manager's list of services
     * @throws ManagementException
     */
    Set<Service> listServices() throws ManagementException;
    
    /**
     * Returns the server binding. If the server was proxied
     * this will return the real server name in case the manager
     * is running in a different node. If the server is proxied based on
     * a host name, this will return the real host name as well.
     * 
     * @return The server binding.
     */
    String getBinding();
    
    /**
     * Gets the JMX service URL for this server.
     * 
     * @return Returns the JMX service URL for this server.
     * @throws ManagementException Thrown when the JMX url
     * for this server cannot be obtained.
     */
    JMXServiceURL getURL() throws ManagementException;

    /** @return true if the server is proxied, false otherwise */
    boolean isServerProxied();
	
    /**
     * Checks to see if this server is running/live on the
     * managed environment.
     * 
     * @return True if server is functional, false otherwise.
     */
    boolean isAlive() throws ManagementException;
    
    /**
     * Gets the LDAPFarm referenced by this server.
     * 
     * @return The ldap farm, or null if there is none.
     */
    LDAPFarm getLdapFarm();
}
