package com.ixravio.management.test;

import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.security.authorization.permission.ManagementPolicy;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.util.JMXEnvironmentFactory;
import com.ixravio.services.security.authorization.AuthPolicyFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.LogManager;

import javax.naming.NamingException;
import javax.security.auth.Subject;

import junit.framework.TestCase;

/**
 * Test Case base for common test methods.
 */
public class ManagementBaseTestCase extends TestCase {

    // configuration file containing default settings
    // (from the classpath)
    private static final String CONFIG_FILE = "config/config.properties";

    // config property keys
    public static final String CONFIG_PROFILE = "com.ixravio.management.server.profilename";
    public static final String CONFIG_DEFAULT_DOMAIN = "default_domain";
    public static final String CONFIG_DEFAULT_ENTERPRISE = "default_enterprise";
    public static final String CONFIG_DEFAULT_NODE = "default_node";
    public static final String CONFIG_DEFAULT_SERVER = "default_server";
    public static final String CONFIG_USERNAME = "username";
    public static final String CONFIG_PASSWORD = "password";
    public static final String CONFIG_LDAP_URL = "ldapurl";
    public static final String CONFIG_KRB5_PATH = "krb5";

    static {
        // Install the management and authorization policies and reset logging configuration.
        Policy.setPolicy(ManagementPolicy.getPolicyInstance());
        Policy.setPolicy(AuthPolicyFactory.getPolicy(ManagementBaseTestCase.class.getClassLoader()));
        LogManager manager = LogManager.getLogManager();
        try {
            manager.readConfiguration(new ByteArrayInputStream(new byte[0]));
        } catch (Exception e) {
            // Ignore this.
        }
    }

    // Holds all base properties.
    private Properties baseProperties = new Properties();
    private boolean initSuccessful = false; // Has the initialization happened?

    // Holds the properties of the current test.
    private Properties currentProperties = null;

    // Array of Property configurations to run this test with.
    private Properties[] configurations = null;

    private Subject subject = null;

    /**
     * Gets a configuration value from the current properties.
     * 
     * @param key the key to load the value for.
     * @param def the default value.
     * @return the specified value for the key from the current configuration.
     */
    public String getConfigValue(String key, String def) {
        return currentProperties.getProperty(key, def);
    }

    /**
     * Gets a configuration value from the current properties.
     * 
     * @param key the key to load the value for.
     * @return the value for the key from the current configuration, or an empty String.
     */
    protected String getConfigValue(String key) {
        return getConfigValue(key, "");
    }

    /**
     * Initializes the test itself
     * 
     * @throws ManagementException 
     */
    private void initTests() throws ManagementException {
        if (!initSuccessful) {
            // Set up our testing classloader
            JMXEnvironmentFactory.setDefaultClassLoader(ManagementBaseTestCase.class.getClassLoader());
            // Initialize the base set of configuration properties.
            InputStream testPropFile = null;
            try {
                testPropFile = ManagementBaseTestCase.class.getResourceAsStream(CONFIG_FILE);
                if (testPropFile != null) {
                    baseProperties.load(testPropFile);
                }
            } catch (IOException e) {
                // No base config file.  Ignore this!
            } finally {
                if (testPropFile != null) {
                    try {
                        testPropFile.close();
                    } catch (IOException e) {
                        // Ignore this.
                    }
                }
            }

            // If we have multiple configurations, load all the property files.
            if (baseProperties.getProperty("configurations") != null) {
                // Split on commas.
                String[] files = baseProperties.getProperty("configurations").split("\\,");
                ArrayList<Properties> configList = new ArrayList<Properties>(files.length);

                for (int i = 0; i < files.length; i++) {
                    testPropFile = null;
                    try {
                        testPropFile = ManagementBaseTestCase.class.getResourceAsStream(files[i]);
                        if (testPropFile != null) {
                            // Load this config if we have one.
                            Properties props = new Properties();
                            props.load(testPropFile);
                            configList.add(props);
                        }
                    } catch (IOException e) {
                        // Missing test config!
                    } finally {
                        if (testPropFile != null) {
                            // Close the file once done loading
                            try {
                                testPropFile.close();
                            } catch (IOException e) {
                                // Ignore this.
                            }
                        }
                    }
                }

                // Add all the properties to the config list.
                configurations = new Properties[configList.size()];
                configList.toArray(configurations);
            } else {
                // Depending on whether system properties are set, decide which properties to
                // use as the current config.
                if (Boolean.getBoolean("useSystemProperties")) {
                    // Use System Properties if property is set.
                    currentProperties = System.getProperties();
                    configurations = null;
                    baseProperties = currentProperties; 
                    // Initialize the test
                    initTest();
                    initSubject(currentProperties);
                } else {
                    // Here we use the base properties (config from the config
                    // directory).  Initialize the test.
                    currentProperties = baseProperties;
                    configurations = null;
                    initTest();
                    initSubject(baseProperties);
                }
            }
            initSuccessful = true;
        }
    }
    
    /**
     * Runs a bare test using a security manager and assuming the role of the subject
     * 
     * @throws Throwable
     */
    private void runBareTest() throws Throwable {
        System.setSecurityManager(new SecurityManager());
        try {
            Throwable result = Subject.doAs(subject, new PrivilegedAction<Throwable>() {

                @Override
                public Throwable run() {
                    try {
                        ManagementBaseTestCase.super.runBare();
                        return null;
                    } catch (Throwable e) {
                        return e;
                    }
                }
            });
            if (result != null) {
                throw result;
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * Runs a bare test.  This initializes the test (as needed) and runs the
     * test itself.
     */
    @Override
    public void runBare() throws Throwable {
        // Perform initialization of tests.
        initTests();
        // If we have multiple sets of configurations, run through all of them.
        if (configurations != null) {
            for (int i = 0; i < configurations.length; i++) {
                // Set up the new current configuration.
                currentProperties = configurations[i];
                initTest();
                initSubject(currentProperties);
                runBareTest();
            }
        } else {
            // Run the test once...
            runBareTest();
        }
    }

    /**
     * Initialize the subject with the specified configuration properties
     * @param configProperties
     * @throws ManagementException 
     */
    protected void initSubject(Properties configProperties) throws ManagementException {
        String username = configProperties.getProperty(CONFIG_USERNAME, "test");
        String password = configProperties.getProperty(CONFIG_PASSWORD, "test");
        try {
            subject = LDAPFarm.getInstance().performAuthentication(null, username, password);
        } catch (NamingException e) {
            throw new ManagementException("Error performing authentication", e);
        }
    }
    

    /**
     * Initialize the test.
     */
    protected void initTest() {
        // Set the URL to the config-specified LDAP server for testing.
        String url = getConfigValue(CONFIG_LDAP_URL);
        if (url.length() > 0) {
            System.setProperty("com.ixravio.management.LDAPURL.1", url);
        } else {
            System.getProperties().remove("com.ixravio.management.LDAPURL.1");
        }

        String krb5 = getConfigValue(CONFIG_KRB5_PATH);
        if (krb5.length() > 0) {
            System.setProperty("java.security.krb5.conf", krb5);
        }
        LDAPFarm.initFarms();
    }

    /**
     * Gets the default test enterprise.
     * 
     * @return the default test enterprise.
     */
    public String getDefEnterprise() {
        return getConfigValue(CONFIG_DEFAULT_ENTERPRISE, "DEV_MO");
    }

    /**
     * Gets the default test domain.
     * 
     * @return the default test domain.
     */
    public String getBestDomain() {
        return getConfigValue(CONFIG_DEFAULT_DOMAIN, "SOLUTION_ALPHA");
    }

     /**
      * Creates a special classloader with some specific jars loaded in
      * @param jarsToLoad the jars to load
      * @param parent the parent classloader
      * @return a classloader for the given jars
      */
    public static ClassLoader createClassLoader(String[] jarsToLoad, ClassLoader parent) {
        URL[] urls = new URL[jarsToLoad.length];
        for (int i = 0; i < jarsToLoad.length; i++) {
            urls[i] = ManagementBaseTestCase.class.getResource("/" + jarsToLoad[i]);
        }
        return new URLClassLoader(urls, parent);
    }
}
