package com.ixravio.management.service.kerberos;

import com.ixravio.management.configuration.JVMConfiguration;
import com.ixravio.management.logging.ManagementLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * KerberosLoginConfiguration contains the settings for the Kerberos login module.
 */
class KerberosLoginConfiguration extends Configuration {

    /**
     * Logging for the class.
     */
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.impl.ldap.auth");

    /**
     * The system property that specifies the login module to use to authenticate with Kerberos
     * (when unset, the Sun or IBM module is detected).
     */
    public static final String LOGIN_MODULE_PROPERTY = "com.ixravio.management.kerberos.LoginModule";

    /**
     * The LoginConfig application name for the JAAS subsystem.
     */
    public static final String APPLICATION_NAME = "ESMKerberos";

    /** 
     * The name of the SUN JRE module used to authenticate using a login and password
     */
    private static final String SUN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    /** 
     * The name of the IBM JRE module used to authenticate using a login and password
     */
    private static final String IBM_MODULE = "com.ibm.security.auth.module.Krb5LoginModule";

    /**
     * The parameters for this module (namely, refresh the kerberos
     * configuration file before authentication).
     */
    private static final Map<String,String> moduleProperties = new HashMap<String,String>();
    static {
        // Makes the login module reread the Kerberos configuration file on each login, so a newly
        // written krb5.conf takes effect without a restart.
        moduleProperties.put("refreshKrb5Config", "true");
    }

    /**
     * The login module the configuration will use.
     */
    private String module = JVMConfiguration.getString(LOGIN_MODULE_PROPERTY);

    /**
     * Constructs a new KerberosLoginConfiguration instance.
     * This constructor will automatically detect which JRE is in use by looking for
     * the classes of the JREs <code>LoginModules</code>.
     */
    public KerberosLoginConfiguration() {
        // If no login module was configured by properties
        if (module == null) {
            try {
                // Runs only when the property is unset. The Sun module is tried before the IBM
                // one.
                Class.forName(SUN_MODULE);
                module = SUN_MODULE;
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName(IBM_MODULE);
                    module = IBM_MODULE;
                } catch (ClassNotFoundException e2) {
                    // module stays null here, so getAppConfigurationEntry returns null for every
                    // application name.
                    logger.logp(Level.WARNING, "KerberosConfiguration",
                        "KerberosConfiguration",
                        "Neither Sun nor IBM login modules found; Kerberos authentication will fail.");
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {
        // Only APPLICATION_NAME is served. Any other name gets null.
        if (applicationName.equals(APPLICATION_NAME) && (module != null)) {
            AppConfigurationEntry entry = new AppConfigurationEntry(
                module,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, moduleProperties);
            // A single REQUIRED entry, so login succeeds only if this module authenticates the
            // user.
            return new AppConfigurationEntry[]{entry};
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // No need to refresh anything
    }
}
