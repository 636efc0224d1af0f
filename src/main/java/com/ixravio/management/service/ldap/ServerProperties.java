package com.ixravio.management.service.ldap;

import java.util.Set;

/**
 * All intervals, delays and ages here are in milliseconds.
 */
public interface ServerProperties {
    /**
     * 60000 ms is one minute; the default of 300000 ms is five minutes.
     */
    public static final int MINIMUM_AGENT_REGISTRATION_INTERVAL = 60000;
    public static final int DEFAULT_AGENT_REGISTRATION_INTERVAL = 300000;
    /**
     * With the defaults, an agent that stops registering is cleaned after 300000 × 2.1 = 630000
     * ms, which is ten and a half minutes.
     */
    public static final double DEFAULT_AGENT_REGISTRATION_INTERVAL_MULTIPLIER = 2.1;
    /**
     * Minimum and default are both 60000 ms, one minute, so the default already sits at the
     * minimum.
     */
    public static final int MINIMUM_LDAP_CLEANER_DELAY = 60000;
    public static final int DEFAULT_LDAP_CLEANER_DELAY = 60000;
    public static final long DEFAULT_NODE_CLEANER_AGE = -1;

    /**
     * Get the DN representing the system management root, under which data will
     * be stored. This value will be non-null for configured servers.
     * 
     * @return The System management root DN or null if this server is not
     *         configured to have one.
     */
    public String getSystemManagementDN();

    /**
     * Get the DN representing the installation of users to be authenticated
     * against.
     * 
     * @return The DN for getting data from the Users directory.
     */
    public String getUsersDN();

    /**
     * Get the DN of the administrator account used to configure or promote new
     * data into the LDAP server.
     * 
     * @return The DN of the administratorprincipal used for authenticating when
     *         configuration needs to be performed.
     */
    public String getAdministrator();

    /**
     * Get the server account to be used for accessing the system management
     * root. After a server is configured, the new server account is shared as
     * an attribute and when present indicates that the server is configured.
     * 
     * @return The server distinguished name for accessing the system management
     *         root.
     */
    public String getServerAccount();

    /**
     * Get the type description of the directory server. This is a printable
     * type name.
     * 
     * @return the type of the directory or null if not known.
     */
    public String getDirectoryType();

    /**
     * Get the flag indicating that the server was found to be configured.
     * 
     * @return true if the server contains all of the needed attributes to run,
     *         false otherwise.
     */
    public boolean isConfigured();

    /**
     * Get the list of SASL mechanisms supported by the LDAP server when found
     * on the server.
     * 
     * @return non-null array of SASL mechanisms or an empty array if none are
     *         available.
     */
    public String[] getSASLMechanisms();

    /**
     * Get the immutable set of capabilities supported by the LDAP server.
     * 
     * @return A set of strings indicating the capabilities of the server
     */
    public Set<String> getCapabilities();

    /**
     * Get the immutable set of OIDs of the LDAP control's supported by the
     * server.
     * 
     * @return A set of OIDs of the supported controls of the server.
     */
    public Set<String> getControls();

    /**
     * Get the set of supported extensions by the server. This is an immutable
     * set of strings.
     * 
     * @return A set of strings indicating the supported extensions of the
     *         server.
     */
    public Set<String> getExtensions();

    /**
     * Get the reported host name reported by the server in its properties.
     * 
     * @return The host name of the server or null if not present in the server
     *         properties instance.
     */
    public String getReportedHostName();

    /**
     * Get the interval at which agent's register themselves to the LDAP
     * directory.
     * 
     * @return The registration interval in milliseconds.
     */
    public int getAgentRegistrationInterval();

    /**
     * Get the multiplier used on the agent registration interval before an
     * agent is cleaned from the LDAP directory when the agent does not
     * re-register.
     * 
     * @return The multiplier to use on the agent registration interval.
     */
    public double getAgentRegistrationIntervalMultiplier();

    /**
     * Get the amount of time to wait between executions of the LDAP cleaner.
     * 
     * @return The interval to wait between executions of the LDAP cleaner,
     *         in milliseconds.
     */

    public int getLDAPCleanerDelay();

    /**
     * Get the amount of time an active node entry can be out of date without
     * updating its data before it is assumed to be invalid and is removed. This
     * time is the number added to the last update time before we consider that
     * node invalid.
     * 
     * @return The node cleaner age, in milliseconds.
     */
    public long getNodeCleanerAge();

    /**
     * Determine if this ldap server is set to push deployment deltas to
     * persistent datastore.
     * 
     * @return true - if are are set to push data to database, false otherwise.
     */
    public boolean isDeploymentPushMode();

    /**
     * Return the persistent datastore to use to push deployment deltas to.
     * 
     * @return The datastore name to use, or null if none.
     */
    public String getDeploymentPushDatastore();

}
