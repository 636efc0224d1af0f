package com.ixravio.management.service.kerberos;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.dns.DNSServiceFactory;
import com.ixravio.management.service.dns.DNSUtil;
import com.ixravio.management.service.dns.SRVRecord;
import com.ixravio.management.service.ldap.InvalidServerException;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.ServerProperties;
import com.ixravio.management.service.ldap.auth.InvalidCredentialsException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Provides utility methods to facilitate using Kerberos in an Active Directory
 * environment.
 * 
 */
public class KerberosUtil {
    /**
     * Java system property that contains the default Kerberos realm. Setting
     * this property will disable auto-discovery of Kerberos information on the
     * environment.
     */
    public static final String PROPERTY_MANAGEMENT_DEFAULT_REALM = "java.security.krb5.realm"; //$NON-NLS-1$

    /**
     * Java system property that contains the Kerberos "key distribution center"
     * address. Setting this property will disable auto-discovery of Kerberos
     * information on the environment.
     */
    public static final String PROPERTY_MANAGEMENT_DEFAULT_KDC = "java.security.krb5.kdc"; //$NON-NLS-1$

    /**
     * Java system property that contains the location of the kerberos
     * configuration file. Setting this property will disable auto-discovery of
     * Kerberos information on the environment.
     */
    public static final String PROPERTY_MANAGEMENT_KRB5_FILE = "java.security.krb5.conf"; //$NON-NLS-1$

    /**
     * The default realm read from the system properties or the configured
     * krb5.conf file at startup.
     */
    private static String DEFAULT_REALM = null;

    /**
     * The logger.
     */
    private static final Logger logger = ManagementLogger
            .getLogger("com.ixravio.management.service.impl.ldap.auth.kerberos"); //$NON-NLS-1$

    /**
     * Flag to indicate whether Kerberos system properties were hard coded.
     */
    private static boolean presetSystemProperties;

    /**
     * A handle to the temporary kerberos configuration file.
     */
    private static File krb5ConfFile = null;

    /**
     * A reference to the representation of the kerberos configuration file.
     */
    private static KerberosFile kerberosConfiguration = null;

    /**
     * The "JAAS" configuration to use for Kerberos logins.
     */
    private static Configuration configuration = new KerberosLoginConfiguration();

    static {
        // Check whether the kdc or configuration file were preset
        if (System.getProperty(PROPERTY_MANAGEMENT_DEFAULT_KDC) != null
                || System.getProperty(PROPERTY_MANAGEMENT_KRB5_FILE) != null) {
            presetSystemProperties = true;
        } else {
            presetSystemProperties = false;
        }

        // if the default realm is specified, just use that
        if (System.getProperty(PROPERTY_MANAGEMENT_DEFAULT_REALM) != null) {
            // An explicit realm property takes precedence over default_realm in a preset krb5.conf
            // file.
            DEFAULT_REALM = System
                    .getProperty(PROPERTY_MANAGEMENT_DEFAULT_REALM);
        } else if (System.getProperty(PROPERTY_MANAGEMENT_KRB5_FILE) != null) {
            // the realm wasn't set, try to read it from the krb5.conf file

            File file;
            try {
                file = new File(System
                        .getProperty(PROPERTY_MANAGEMENT_KRB5_FILE));
                KerberosFile krbFile = new KerberosFile(file);
                // read the realm
                if (krbFile.getDefaults().get("default_realm") != null) { //$NON-NLS-1$
                    DEFAULT_REALM = krbFile.getDefaults().get("default_realm"); //$NON-NLS-1$
                }
            } catch (IOException e) {
                // If the preset krb5.conf cannot be read, the configuration is treated as dynamic
                // again. A later login then repoints java.security.krb5.conf at a generated
                // temporary file.
                presetSystemProperties = false;
                logger
                        .log(
                                Level.CONFIG,
                                "Could not read file " + System.getProperty(PROPERTY_MANAGEMENT_KRB5_FILE), e); //$NON-NLS-1$
            }
        } else {
            DEFAULT_REALM = null;
        }
    }

    /**
     * Checks if any easy system properties were hard coded statically.
     * 
     * @return false if PROPERTY_MANAGEMENT_DEFAULT_KDC,
     *         PROPERTY_MANAGEMENT_KRB5_FILE were set statically.
     */
    public static boolean isDynamic() {
        return !presetSystemProperties;
    }

    /**
     * Loads the KerberosFile from the temporary kerberos configuration location
     * and constructs it if it hasn't been created before.
     * 
     * @return KerberosFile which represents the kerberos configuration.
     * @throws IOException
     */
    private static KerberosFile loadKerberosFile() throws IOException {
        if (kerberosConfiguration == null) {
            // This runs only once per JVM. Later calls return the cached in-memory configuration
            // without reading the file again, so edits made to the file elsewhere are lost at the
            // next save.
            krb5ConfFile = File.createTempFile("krb5", ".conf"); //$NON-NLS-1$ //$NON-NLS-2$
            krb5ConfFile.deleteOnExit();

            // Point the kerberos configuration property at the temporary file
            System.setProperty(PROPERTY_MANAGEMENT_KRB5_FILE, krb5ConfFile
                    .getCanonicalPath());

            kerberosConfiguration = new KerberosFile();

            KerberosFile.Stanza defs = kerberosConfiguration.getDefaults();

            // A limit of 1 byte makes the Kerberos client send nearly every message over TCP. This
            // matches the _kerberos._tcp SRV lookup used to find the KDCs.
            defs.put("udp_preference_limit", "1"); //$NON-NLS-1$ //$NON-NLS-2$
            // The encryption types are listed in order of preference, strongest first.
            defs.put("default_tgs_enctypes", //$NON-NLS-1$
                    "AES256-CTS-HMAC-SHA1-96 AES128-CTS-HMAC-SHA1-96 RC4-HMAC DES-CBC-MD5 DES-CBC-CRC"); //$NON-NLS-1$
            defs.put("default_tkt_enctypes", //$NON-NLS-1$
                    "AES256-CTS-HMAC-SHA1-96 AES128-CTS-HMAC-SHA1-96 DES-CBC-MD5 DES-CBC-CRC"); //$NON-NLS-1$
            defs.put("forwardable", "true"); //$NON-NLS-1$ //$NON-NLS-2$

        }

        return kerberosConfiguration;

    }

    /**
     * Writes the loaded kerberosConfiguration to the temporary kerberos
     * configuration location.
     * 
     * @throws IOException
     */
    private static void saveConfiguration() throws IOException {
        // loadKerberosFile must have run first, because this method relies on both the cached
        // configuration and the temporary file.
        kerberosConfiguration.writeFile(krb5ConfFile);
    }

    /**
     * Sets the default realm to the given java.lang.String. Requires a proper
     * Kerberos file instance as first argument.
     * 
     * @param krb5 The kerberos file object for which the default realm should
     *            be changed
     * @param realmName The java.lang.String containing the name of the realm
     * @return boolean Returns true if the default realm has changed
     */
    private static boolean setDefaultRealm(KerberosFile krb5, String realmName) {

        KerberosFile.Stanza defs = krb5.getDefaults();
        String oldValue = defs.put("default_realm", realmName); //$NON-NLS-1$

        // The result is true when there was no previous value or it differed. realmName must not
        // be null.
        return (!realmName.equals(oldValue));
    }

    /**
     * Gets the default realm configured in a system property at startup. The
     * default realm will be the one defined in System.getProperty
     * ("java.security.krb5.conf") and/or System.getProperty
     * ("java.security.krb5.realm").
     * 
     * @return java.lang.String Name of the default realm
     */
    public static String getDefaultRealm() {
        // This is the value captured at class load only. Later calls to setDefaultRealm change the
        // generated file but not this field.
        return DEFAULT_REALM;
    }

    /**
     * Sets the default realm for a collection of two-part host names (e.g.
     * tide, boat). The servers need not be fully qualified.
     * 
     * @param krb5 the krb5 file to modify
     * @param serverNames The java.lang.Iterable object which contains the list
     *            of servers for which the default realm should be changed.
     * @param realmName The name of the realm to set as default.
     * @return boolean True if the default realm has changed for at least one of
     *         the servers.
     */
    private static boolean mapServersToRealm(KerberosFile krb5,
            Collection<String> serverNames, String realmName) {

        boolean result = false;

        KerberosFile.Stanza domainRealm = krb5.getDomainRealm();

        // for each server
        for (String serverName : serverNames) {
            String oldRealm = domainRealm.put(serverName, realmName);

            // put runs on the line above before this check, so every server is mapped even after
            // the result has become true.
            result = result || (!realmName.equals(oldRealm));
        }

        return result;
    }

    /**
     * Loads the relevant KDCs for a given realm into the Kerberos configuration
     * file.
     * 
     * @param krb5 The KerberosFile object to add the realm to
     * @param realmName The name of the realm to add.
     * @throws NamingException Throws NamingException if the realm does not
     *             exist.
     */
    private static void initializeRealm(KerberosFile krb5, String realmName)
            throws NamingException {

        SRVRecord[] records = DNSServiceFactory.getDNSService().lookupService(
                "_kerberos._tcp." + realmName); //$NON-NLS-1$

        KerberosFile.RealmStanza realms = krb5.getRealms();
        KerberosFile.Realm realm = realms.addRealm(realmName);

        // There is one "host:port" KDC entry for each SRV record, in the order the records were
        // returned.
        String[] kdcs = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            kdcs[i] = records[i].getName() + ":" + records[i].getPort(); //$NON-NLS-1$
        }
        realm.setKDCs(kdcs);
    }

    /**
     * Tests that credentials exist in a given realm. This should be used when an
     * environment is trying to be created to check for the credentials and to
     * find the realm and add it to the krb5 file. If A service is attempted to
     * be contacted in a realm more than once, this will establish the realm, if
     * not determined already.
     * 
     * @param targetSubject the target subject
     * @param username the the user name to authenticate with
     * @param password the password to authenticate with
     * @param realmName the realm name
     * @param urls the urls to the server
     * @return Subject representing the logged in Kerberos user.
     * @throws InvalidCredentialsException Throws invalid credentials if the
     *             credentials don't exist in the realm.
     * @throws UnknownRealmException if unable to initialize the realm.
     */
    public static Subject testRealm(Subject targetSubject, String username,
            String password, String realmName, Collection<String> urls)
            throws InvalidCredentialsException, UnknownRealmException {

        try {
            // The order matters. The realm, its KDCs and the host mappings must be in the file
            // before it is saved, and it must be saved before doLogin, because the login reads the
            // file that the krb5.conf property names. This path runs whether or not isDynamic() is
            // true, so it can also replace a preset krb5.conf property.
            KerberosFile krb5 = loadKerberosFile();
            initializeRealm(krb5, realmName);
            mapServersToRealm(krb5, urls, realmName);
            setDefaultRealm(krb5, realmName);
            saveConfiguration();
            return doLogin(targetSubject, username, password, realmName);
        } catch (IOException e) {
            throw new RuntimeException(
                    "Could not update temporary krb5.conf file", e); //$NON-NLS-1$
        } catch (NamingException e) {
            // A DNS failure in the SRV lookup is reported as an unknown realm. File I/O failures
            // are instead reported as unchecked exceptions.
            throw new UnknownRealmException(logger,
                    "Could not find KDCs for realm " + realmName, e); //$NON-NLS-1$
        }
    }

    /**
     * Attempts to login to the specified realm with the provide credentials.
     * 
     * <br/>
     * <bold>Note: This method will only attempt to reset the default realm if
     * the realm was not set statically using system properties at application
     * startup.</bold>
     * 
     * @param targetSubject the subject used to do the login
     * @param username the username to login with
     * @param password the password of the user
     * @param realmName the name of the realm to login to
     * @return Subject representing the logged in Kerberos user.
     * @throws InvalidCredentialsException in case of failure to login
     */
    public static Subject loginToRealm(Subject targetSubject, String username,
            String password, String realmName) throws InvalidCredentialsException {
        try {
            // The realm is changed only when it is given and nothing was preset. The file is
            // written only when the default realm actually changed.
            if (realmName != null && isDynamic()) {
                KerberosFile krb5 = loadKerberosFile();

                if (setDefaultRealm(krb5, realmName)) {
                    saveConfiguration();
                }
            }
            return doLogin(targetSubject, username, password, realmName);
        } catch (IOException e) {
            throw new RuntimeException(
                    "Could not update temporary krb5.conf file", e); //$NON-NLS-1$
        }
    }

    /**
     * Attempts to login to a realm.
     * 
     * @param targetSubject the target subject
     * @param username the user name to authenticate with
     * @param password the password to authenticate with
     * @param realmName the realm to login to, may be null
     * @return Subject the resulting authentication subject
     * @throws InvalidCredentialsException in case of failure to login
     */
    private static Subject doLogin(Subject targetSubject, String username,
            String password, String realmName) throws InvalidCredentialsException {

        if (realmName != null) {
            if (username.indexOf('@') < 0) {
                username = username + "@" //$NON-NLS-1$
                        + realmName.toUpperCase();
            }
        } else {
            // With no realm given, only the part after '@' is upper-cased. A name beginning with
            // '@' is left unchanged.
            if (username.indexOf('@') > 0) {
                String user = username.substring(0, username.indexOf('@'));
                String realm = username.substring(username.indexOf('@') + 1);
                username = user + "@" + realm.toUpperCase(); //$NON-NLS-1$
            }
        }

        // do the login
        LoginContext loginContext = null;
        try {
            loginContext = new LoginContext(KerberosLoginConfiguration.APPLICATION_NAME, targetSubject,
                    new KerberosCallback(username, password), configuration);
            loginContext.login();

            return loginContext.getSubject();
        } catch (LoginException e) {
            // loginContext is still null if the constructor threw. Otherwise, logging out clears
            // any partial state from the failed attempt before the error is reported.
            if (loginContext != null) {
                try {
                    loginContext.logout();
                } catch (LoginException e1) {
                    logger.logp(Level.INFO, "KerberosUtil", "doLogin", //$NON-NLS-1$ //$NON-NLS-2$
                            "Error cleaning up from login failure.", e1); //$NON-NLS-1$
                }
            }

            throw new InvalidCredentialsException(logger,
                    "Invalid credentials for " + username + "@" + realmName, e); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * Creates a collection of the hostnames of the a collection of URLs.
     * 
     * @param urls the list of the URLs of the hosts
     * @return java.util.Collection of servers
     */
    public static List<String> buildServerList(Collection<String> urls) {
        List<String> servers = new ArrayList<String>();

        for (String url : urls) {
            // chop url into hostname only
            int lastColon = url.lastIndexOf(':');
            int lastSlash = url.lastIndexOf('/');
            if (lastSlash > lastColon) {
                lastColon = url.length();
            }
            // Host names are lower-cased so the same host is always written the same way.
            String hostname = url.substring(lastSlash + 1, lastColon)
                    .toLowerCase();

            servers.add(hostname);
        }

        return servers;
    }

    /**
     * Creates a list of realm names by walking up the possible domains of the
     * given server names. This includes the realms of the host name reported
     * by the directory server.
     * 
     * @param farm the LDAP farm
     * @param servers a list of servers to create a realm list for.
     * @return a list of the realm names in which to discover realms for by
     *         discovering SRV records for each host computed. These realms
     *         should be looked up in the order returned by the list.
     * @throws InvalidServerException if a server could not be discovered based
     *             on a host.
     */
    public static List<String> buildRealmList(LDAPFarm farm,
            List<String> servers) throws InvalidServerException {

        // create the list
        List<String> result = new ArrayList<String>();

        // The host name reported by the directory server goes first, so its realms are tried
        // before those derived from the URLs.
        ServerProperties props = farm.getServerProperties();
        if (props.getReportedHostName() != null) {
            addHostRealms(result, props.getReportedHostName());
        }

        // then try all the urls
        for (String hostname : servers) {
            addHostRealms(result, hostname);
        }

        return result;
    }

    /**
     * Adds all parent domains of the given hostname, upper-cased and excluding
     * the top-level domain, to the list of realms. They are added in the order
     * in which they should be looked up.
     * 
     * @param realms the list of realms to add all the realms to
     * @param hostname the host name to compute all of realms to add
     */
    private static void addHostRealms(List<String> realms, String hostname) {

        if (DNSUtil.isIPv4Address(hostname)) {
            // IP addresses have no domains to derive realms from
            return;
        }

        int lastPeriod = hostname.lastIndexOf('.');

        // compute all of the realms from the hostname
        for (int period = hostname.indexOf('.'); period != lastPeriod; period = hostname
                .indexOf('.', period + 1)) {
            String realm = hostname.substring(period + 1).toUpperCase();
            // A realm already in the list keeps its first position, so realms from the reported
            // host name stay ahead of those from the URL hosts.
            if (!realms.contains(realm)) {
                // add this realm
                realms.add(realm);
            }
        }
    }

}
