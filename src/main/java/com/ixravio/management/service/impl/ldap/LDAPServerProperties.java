/*
 * Reads a directory server's root DSE and its management configuration entry into cached settings
 * that the getters report. initialize resets the settings to defaults and reads the root DSE
 * attributes under a 15-second interrupt. It derives the directory type from the advertised
 * capabilities and extensions, then searches the naming contexts for the first entry of the
 * management config object class. Values on that entry replace the defaults, and isConfigured
 * reports true only when SASL mechanisms, an administrator and a JMX server user were all found.
 * The constructor runs initialize once; calling it again re-reads the server, and the synchronized
 * methods share the object's lock.
 */
package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.ldap.LDAPDirectories;
import com.ixravio.management.service.ldap.ServerProperties;
import com.ixravio.management.util.InterruptTask;
import com.ixravio.management.util.Scheduler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

class LDAPServerProperties
        implements ServerProperties {
    /**
     * Attribute names read from the management configuration entry; each is listed in
     * ESM_ATTRIBUTES so that the search returns it.
     */
    private static final String USER_ROOT = "ixravioUserRoot";
    private static final String ADMIN_USER = "ixravioAdminUser";
    private static final String JMX_SERVER_USER = "ixravioJMXServerUser";
    private static final String AGENT_REGISTRATION_INTERVAL = "ixravioAgentRegistrationInterval";
    private static final String AGENT_REGISTRATION_INTERVAL_MULTIPLIER = "ixravioAgentRegistrationIntervalMultiplier";
    private static final String LDAP_CLEANER_DELAY = "ixravioLDAPCleanerDelayTime";
    private static final String NODE_CLEANER_AGE = "ixravioNodeCleanerAge";

    /**
     * Attribute names requested from the root DSE through ROOT_ATTRIBUTES.
     */
    private static final String NAMING_CONTEXTS = "namingContexts";
    private static final String DNS_HOST_NAME = "dnsHostName";
    private static final String SUPPORTED_SASL_MECHANISMS = "supportedSASLMechanisms";
    private static final String SUPPORTED_CAPABILITIES = "supportedCapabilities";
    private static final String SUPPORTED_CONTROL = "supportedControl";
    private static final String SUPPORTED_EXTENSION = "supportedExtension";

    private static final String DEPLOYMENT_PUSH_MODE = "ixravioDeploymentPushMode";
    private static final String DEPLOYMENT_PUSH_DATASTORE = "ixravioDeploymentPushDatastore";

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.impl.ldap");
    
    private static final String[] ROOT_ATTRIBUTES = new String[] {
        NAMING_CONTEXTS,
        DNS_HOST_NAME,
        SUPPORTED_SASL_MECHANISMS,
        SUPPORTED_CAPABILITIES,
        SUPPORTED_CONTROL,
        SUPPORTED_EXTENSION
    };

    private static final String[] ESM_ATTRIBUTES = new String[] {
        USER_ROOT,
        ADMIN_USER,
        JMX_SERVER_USER,
        AGENT_REGISTRATION_INTERVAL,
        AGENT_REGISTRATION_INTERVAL_MULTIPLIER,
        LDAP_CLEANER_DELAY,
        DEPLOYMENT_PUSH_MODE,
        DEPLOYMENT_PUSH_DATASTORE,
        NODE_CLEANER_AGE,
    };


    /**
     * Filter used to find the management configuration entry inside each naming context.
     */
    private static final String systemMgmtSearchString =
        "(objectclass=ixravioManagementDirectoryConfig)";
    /**
     * Subtree search that stops after one entry, has a 60000 ms server time limit, returns only
     * the ESM_ATTRIBUTES values rather than the entry object, and dereferences links. The local
     * interrupt timer in initialize adds 5000 ms to this limit, giving 65000 ms.
     */
    private static final SearchControls systemMgmtSearchControls =
    	new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 60000,
    			ESM_ATTRIBUTES, false, true);
    /**
     * Used when the root DSE lists no naming contexts, so the search starts from the empty DN.
     */
    private static final String[] defaultNamingContexts = { "" };
    
    /**
     * Matches a DN that is exactly CN=Configuration,CN={guid}, optionally prefixed by CN=Schema,,
     * where guid is hex digits grouped 8-4-4-4-12. Because matches() needs the whole string, a DN
     * with anything after the closing brace is not skipped.
     */
    private static final Pattern CONFIGURATION_PARTITION_PATTERN =
		Pattern.compile(
			"(\\QCN=Schema,\\E)?" +
			"\\QCN=Configuration,CN={\\E" +
			"\\p{XDigit}{8}(\\-\\p{XDigit}{4}){3}\\-\\p{XDigit}{12}\\}");


    private String jmxServerUserAttr;
    private String managementDNAttr;
    private String userDNAttr;
    private String adminUserAttr;
    private int agentIntervalAttr;
    private double agentIntervalMultiplier;
    private long nodeCleanerAge;
    private int ldapCleanerDelayAttr;
    private String directoryType;
    private String[] saslMechanisms;
    private Set<String> capabilities;
    private Set<String> controls;
    private Set<String> extensions;
    private String reportedHostName;
    private boolean deploymentPushMode;
    private String deploymentPushDatastore;

    /**
     * Set only on the last statement of initialize, so any early return leaves it false.
     */
    private boolean isValid = false;
    /**
     * True when a search failed with the directory error code checked in initialize and no
     * management entry was found afterwards.
     */
    private boolean accessError = false;

    LDAPServerProperties(InitialDirContext dirContext) {
        initialize(dirContext);
    }

    final synchronized void initialize(InitialDirContext dirContext) {
        // Reset all values.
        isValid = false;
        managementDNAttr = null;
        userDNAttr = null;
        adminUserAttr = null;
        jmxServerUserAttr = null;
        String agentIntervalAttrString = null;
        String ldapCleanerDelayAttrString = null;
        // Numeric settings start at their interface defaults and change only when the management
        // entry supplies a value that passes the checks below.
        ldapCleanerDelayAttr = DEFAULT_LDAP_CLEANER_DELAY;
        agentIntervalAttr = DEFAULT_AGENT_REGISTRATION_INTERVAL;
        agentIntervalMultiplier = DEFAULT_AGENT_REGISTRATION_INTERVAL_MULTIPLIER;
        nodeCleanerAge = DEFAULT_NODE_CLEANER_AGE;
        saslMechanisms = new String[0];
        directoryType = LDAPDirectories.TYPE_UNKNOWN;
        reportedHostName = null;
        accessError = false;
        deploymentPushMode = false;
        deploymentPushDatastore = null;

        Attributes rootContextAttributes;
        
        // Interrupt the root DSE query if it takes longer than 15 seconds.
        Object cancelToken = Scheduler.schedule(
                new InterruptTask(Thread.currentThread()), 15000);
        try {
            // Query the root DSA record for this directory server.
            rootContextAttributes = dirContext.getAttributes("", ROOT_ATTRIBUTES);
        } catch (NamingException e) {
            // A failed root DSE read leaves the reset defaults in place and isValid false.
            return;
        } finally {
            // When cancelTask returns false the interrupt task is taken as already fired, so
            // Thread.interrupted() clears this thread's interrupt status before later blocking
            // calls.
            if (!Scheduler.cancelTask(cancelToken)) {
                Thread.interrupted(); // Ignore forced interrupt.
            }
        }
            
        // intended for informational value, not strictly needed for config
        reportedHostName = extractValue(rootContextAttributes, DNS_HOST_NAME);
        saslMechanisms = extractValues(rootContextAttributes, SUPPORTED_SASL_MECHANISMS);
        // An absent attribute gives null here; an empty array reads as a server not configured.
        if (saslMechanisms == null) {
            saslMechanisms = new String[0];
        }
        // extractSet gives an empty set for a missing attribute, so the contains checks below
        // never see null.
        capabilities = extractSet(rootContextAttributes, SUPPORTED_CAPABILITIES);
        controls = extractSet(rootContextAttributes, SUPPORTED_CONTROL);
        extensions = extractSet(rootContextAttributes, SUPPORTED_EXTENSION); 
        // The identifiers are checked in this order and the first match wins; if none matches,
        // directoryType stays TYPE_UNKNOWN.
        if (capabilities.contains("1.2.840.113556.1.4.1851")) {
            directoryType = LDAPDirectories.TYPE_ADAM;
        } else if (extensions.contains("2.16.840.1.113894.1.9.1")) {
            directoryType = LDAPDirectories.TYPE_OID;
        } else if (extensions.contains("1.3.6.1.4.1.26027.1.6.1")) {
            directoryType = LDAPDirectories.TYPE_OpenDS;
        }

        String[] namingContexts = extractValues(rootContextAttributes, NAMING_CONTEXTS);
        if (namingContexts == null) {
            namingContexts = defaultNamingContexts;
        }

        // Get the management node, exit early if not found.
        String baseDN = null;
        SearchResult managementRoot = null;

        // Contexts are tried in the order the server lists them, and the loop stops at the first
        // one holding a management entry, so baseDN still names that context after the loop.
        for (int i = 0; i < namingContexts.length; ++i) {
            baseDN = namingContexts[i];

            // Skip the schema and configuration partitions.
            if (CONFIGURATION_PARTITION_PATTERN.matcher(baseDN).matches()) {
                continue;
            }

            // Each search gets its own interrupt timer, cancelled in the finally block whatever
            // the outcome.
            cancelToken = Scheduler.schedule(new InterruptTask(Thread.currentThread()),
                                             systemMgmtSearchControls.getTimeLimit() + 5000);
            try {
                NamingEnumeration<SearchResult> rootEnum =
                    dirContext.search(baseDN, systemMgmtSearchString, systemMgmtSearchControls);
                // An empty result means this context has no management entry; the enumeration is
                // closed before moving on.
                if (!rootEnum.hasMore()) {
                    rootEnum.close();
                    continue;
                }

                // Only the first entry is used; the count limit of one keeps the server from
                // returning more.
                managementRoot = rootEnum.next();
                rootEnum.close();
                break;
            } catch (NamingException e) {
                // Record this directory error code as an access error and try the next context.
                if (e.getMessage().indexOf("DSID-0C09062B") >= 0) {
                    // Other naming errors are dropped and the loop goes on to the next context.
                    accessError = true;
                }
            } finally {
                if (!Scheduler.cancelTask(cancelToken)) {
                    Thread.interrupted(); // Ignore forced interrupt.
                }
            }
        }

        if (managementRoot == null) {
            logger.logp(Level.FINE, "LDAPServerProperties", "initialize()", "The ixravioManagementDirectoryConfig objectclass was not found in the directory.");
            return;
        }

        // Finding the entry clears any access error recorded for earlier contexts.
        accessError = false;

        // Extract values into the fields exposed by the getters.
        if (baseDN != null && baseDN.length() > 0) {
            // The search result name is relative to the searched context, so it is joined to
            // baseDN: cn=Mgmt found under o=Corp gives cn=Mgmt,o=Corp. An empty baseDN, as with
            // the default context, leaves the name unchanged.
            managementDNAttr =  managementRoot.getName() + "," + baseDN;
        } else {
            managementDNAttr = managementRoot.getName();
        }

        Attributes managementAttributes = managementRoot.getAttributes();
        // extractValue keeps only the first value of each attribute and gives null when the
        // attribute is absent.
        userDNAttr = extractValue(managementAttributes, USER_ROOT);
        adminUserAttr = extractValue(managementAttributes, ADMIN_USER);
        jmxServerUserAttr = extractValue(managementAttributes, JMX_SERVER_USER);
        

        agentIntervalAttrString =
                extractValue(managementAttributes, AGENT_REGISTRATION_INTERVAL);
        if (agentIntervalAttrString != null) {
            // Text that is not a whole number makes parseInt throw NumberFormatException, which
            // leaves initialize before isValid is set.
            int intervalCheck = Integer.parseInt(agentIntervalAttrString);
            // Values below one minute are rejected.
            if (intervalCheck >= MINIMUM_AGENT_REGISTRATION_INTERVAL) {
                agentIntervalAttr = intervalCheck;
                logger.log(Level.FINE, AGENT_REGISTRATION_INTERVAL + " was a valid entry set to "
                        +agentIntervalAttr+".");
            } else {
                logger.log(Level.INFO, AGENT_REGISTRATION_INTERVAL + " was " + intervalCheck
                        + ". This is below the minimum interval");
            }
        }
        

        String agentIntervalMultiplierString =
                extractValue(managementAttributes, AGENT_REGISTRATION_INTERVAL_MULTIPLIER);
        if (agentIntervalMultiplierString != null) {
            // The multiplier has no lower-bound check; any value Double.parseDouble accepts is
            // stored.
            agentIntervalMultiplier = Double.parseDouble(agentIntervalMultiplierString);
            logger.log(Level.FINE, "ixravioAgentRegistrationIntervalMultipler"
                    + " was a valid entry set to " + agentIntervalMultiplierString+".");
        }


        String nodeCleanerAgeString = extractValue(managementAttributes, NODE_CLEANER_AGE);
        if (nodeCleanerAgeString != null) {
            // No range check applies; any value Long.parseLong accepts is stored.
            nodeCleanerAge = Long.parseLong(nodeCleanerAgeString);
            logger.log(Level.FINE, NODE_CLEANER_AGE
                    + " was a valid entry set to " + nodeCleanerAgeString+".");
        }
        
        ldapCleanerDelayAttrString =
                extractValue(managementAttributes, LDAP_CLEANER_DELAY);
        if (ldapCleanerDelayAttrString != null) {
            int intervalCheck = Integer.parseInt(ldapCleanerDelayAttrString);
            // Values below one minute are rejected.
            if (intervalCheck >= MINIMUM_LDAP_CLEANER_DELAY) {
                ldapCleanerDelayAttr = intervalCheck;
                logger.log(Level.FINE, LDAP_CLEANER_DELAY + " was a valid entry set to "
                        +ldapCleanerDelayAttr+".");
            } else {
                logger.log(Level.INFO, LDAP_CLEANER_DELAY + " was " + intervalCheck
                        + ". This is below the minimum interval.");
            }
        }

        // Boolean.parseBoolean gives true only for the text true in any letter case, and false for
        // an absent attribute.
        deploymentPushMode = Boolean.parseBoolean(extractValue(managementAttributes, DEPLOYMENT_PUSH_MODE));
        deploymentPushDatastore = extractValue(managementAttributes, DEPLOYMENT_PUSH_DATASTORE);
        if (deploymentPushMode && (deploymentPushDatastore == null || deploymentPushDatastore.length() == 0)) {
            logger.logp(Level.WARNING, "LDAPServerProperties", "initialize", "Deployment push mode is enabled, but " +
                    "no datastore is specified.  Cannot operate in push mode.");
            // After this check isDeploymentPushMode can report true only when a non-empty
            // datastore is also set.
            deploymentPushMode = false;
        }

        // For example, a server advertising two SASL mechanisms whose entry names an administrator
        // but no JMX server user stays unconfigured.
        isValid = saslMechanisms.length > 0
                  && adminUserAttr != null
                  && jmxServerUserAttr != null;
    }
    
    /**
     * Returns the attribute's first value as a String, or null when the attribute is missing or
     * cannot be read.
     */
    private String extractValue(Attributes attrs, String valueName) {
        Attribute attribute = attrs.get(valueName);
        if (attribute == null) {
            return null;
        }
        
        try {
            return (String)attribute.get();
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * Returns every value of the attribute in enumeration order, or null when it is missing or
     * cannot be read; callers substitute their own defaults for null.
     */
    private String[] extractValues(Attributes attrs, String valueName) {
        Attribute attribute = attrs.get(valueName);
        if (attribute == null) {
            return null;
        }
        
        try {
            List<?> values = Collections.list(attribute.getAll());
            return values.toArray(new String[values.size()]);
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * Duplicate values collapse into one set element; a missing attribute gives an immutable empty
     * set.
     */
    private Set<String> extractSet(Attributes attrs, String valueName) {
        String[] values = extractValues(attrs, valueName);
        if (values != null) {
            return new HashSet<String>(Arrays.asList(values));
        } else {
            return Collections.emptySet();
        }
    }


    /**
     * The synchronized getters wait for an initialize call in progress and then report its
     * results.
     */
    public synchronized String getSystemManagementDN() {
        return managementDNAttr;
    }

    public synchronized String getUsersDN() {
        return userDNAttr;
    }

    public synchronized String getAdministrator() {
        return adminUserAttr;
    }

    public synchronized String getServerAccount() {
        return jmxServerUserAttr;
    }

    public synchronized String getDirectoryType() {
        return directoryType;
    }

    public synchronized boolean isConfigured() {
        return isValid;
    }

    /**
     * Never null once initialize has run, because the reset step and the absent-attribute check
     * both store an empty array.
     */
    public synchronized String[] getSASLMechanisms() {
        return saslMechanisms;
    }

    /**
     * Returns the set from the latest successful root DSE read, empty when the server did not list
     * the attribute.
     */
    public Set<String> getCapabilities() {
        return capabilities;
    }

    public Set<String> getControls() {
        return controls;
    }

    public Set<String> getExtensions() {
        return extensions;
    }

    public String getReportedHostName() {
        return reportedHostName;
    }

    public boolean hasAccessError() {
        return accessError;
    }

    public synchronized int getAgentRegistrationInterval() {
        return agentIntervalAttr;
    }

    public synchronized double getAgentRegistrationIntervalMultiplier() {
        return agentIntervalMultiplier;
    }

    public synchronized int getLDAPCleanerDelay() {
        return ldapCleanerDelayAttr;
    }

    public synchronized boolean isDeploymentPushMode() {
        return deploymentPushMode;
    }

    public synchronized String getDeploymentPushDatastore() {
        return deploymentPushDatastore;
    }

    public synchronized long getNodeCleanerAge() {
        return nodeCleanerAge;
    }
}
