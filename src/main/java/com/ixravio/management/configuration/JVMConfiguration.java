package com.ixravio.management.configuration;

import com.ixravio.management.configuration.spi.ConfigurationProvider;
import com.ixravio.management.configuration.spi.standard.SystemPropertyProvider;
import com.ixravio.management.exception.Verifier;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.ServiceLookup;
import com.ixravio.management.util.ServiceLookupException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to obtain configuration values from the JVM.
 * 
 *
 */
public class JVMConfiguration {

    /** Component logger */
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.configuration");
    
    /** The configuration provider */
    private static ConfigurationProvider provider;

    /**
     * Gets the value of a property from the JVM.
     * @param key Key of the property to look for.
     * @return Returns the value of the property if found. Otherwise {@code null}.
     */
    public static String getString(String key) {
        // Every accessor needs a non-null key; the other getters check it again before delegating
        // here.
        Verifier.verifyNotNull(key);
        return getProvider().getValue(key);
    }

    /**
     * Gets the value of a property from the JVM.
     * 
     * @param key Key of the property to look for.
     * @param defaultValue The value to get back as default.
     * @return Returns the value of the property at the specified key. If the key is not
     * found, it returns the default value.
     */
    public static String getString(String key, String defaultValue) {
        Verifier.verifyNotNull(key);
        String result = getString(key);
        // Only a missing key yields the default; an empty string is returned as is.
        return (result != null) ? result : defaultValue;
    }

    /**
     * Gets the value of a integer property from the JVM.
     * 
     * @param key Key of the property to look for.
     * @param defaultValue Default value to return if the property is null.
     * @return Returns the value of the property at the specified key. If the
     * key is not found or the provider value cannot be parsed the default value
     * is returned.
     */
    public static int getInt(String key, int defaultValue) {
        Verifier.verifyNotNull(key);
        String result = getString(key);
        if (result != null) {
            try {
                // Values such as " 42" or "3000000000" fail to parse and fall back to the default
                // instead of throwing.
                return Integer.parseInt(result);
            } catch (NumberFormatException nfe) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Gets the value of a boolean property from the JVM.
     * 
     * @param key Key of the property to look for.
     * @param defaultValue Default value to return if the property is null.
     * @return Returns true if the value at the specified key equals "true"
     * ignoring case, false for any other value. If the key is not found the
     * default value is returned.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        Verifier.verifyNotNull(key);
        String result = getString(key);
        // Any present value other than "true" in any case, such as "yes" or "1", gives false, not
        // the default.
        return (result != null) ? Boolean.valueOf(result) : defaultValue;
    }

    /**
     * Provider to use to retrieve the JVM properties.
     * 
     * @return Provider to use for JVM properties. 
     */
    private static synchronized ConfigurationProvider getProvider() {
        // Created lazily on first use; the class-level lock makes concurrent first callers share
        // one provider instance.
        if (provider == null) {
            try {
                Class<?> providerImpl = ServiceLookup.lookup(ConfigurationProvider.class);
                provider = (ConfigurationProvider) providerImpl.newInstance();
            } catch (ServiceLookupException sle) {
                // No registered ConfigurationProvider implementation, so fall back to plain system
                // properties.
                provider = new SystemPropertyProvider();
            } catch (InstantiationException e) {
                logger.logp(Level.WARNING, JVMConfiguration.class.getSimpleName(), 
                    "getProvider", "Error creating ConfigurationProvider", e);
            } catch (IllegalAccessException e) {
                logger.logp(Level.WARNING, JVMConfiguration.class.getSimpleName(), 
                    "getProvider", "Error creating ConfigurationProvider", e);
            }
            // Provider is still null here only when instantiation failed above; the fallback is
            // stored, so the lookup is never retried.
            if (provider == null) {
                provider = new SystemPropertyProvider();
            }
        }
        return provider;
    }
    
}
