package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.JREUtil;
import com.ixravio.management.util.Scheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Creates LDAP context environments and contexts.
 */
public final class LDAPContextFactory
{
    private static final Logger logger =
        ManagementLogger.getLogger("com.ixravio.management.service.impl.ldap");

    /**
     * Manually set the management domain.
     */
    public static final String PROPERTY_MANAGEMENT_DOMAIN =
        "ixravio.management.domain";
    
    /**
     * LDAP context factory.
     */
    private static final String contextFactory =
        "com.sun.jndi.ldap.LdapCtxFactory";
    
    /**
     * Environment property naming the LDAP socket factory.
     */
    private static final String LDAP_SOCKET_FACTORY =
        "java.naming.ldap.factory.socket";

    /**
     * Class name of the socket factory used for SSL enabled LDAP connections.
     */
    private static final String LDAPSSLSOCKET_FACTORY =
        LDAPSSLSocketFactory.class.getName();

    /**
     * Create the basic environment necessary to establish a context.
     * @param ldapURL   URL to create the context towards
     * @return JNDI environment
     */
    public static Hashtable<String, Object> createBasicEnvironment (String ldapURL)
    {
        Hashtable<String, Object> environment = new Hashtable<String, Object>();
        
        environment.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
        environment.put(Context.PROVIDER_URL, ldapURL);

        if (ldapURL.startsWith("ldaps://"))
        {
            // Warn on bad ports.
            if (!(ldapURL.endsWith(":636")) && !(ldapURL.endsWith(":3269")))
            {
                logger.log(Level.INFO, "LDAPContextFactory: Check url.  "
                    + "SSL should only be used on ports 636 or 3269.");
            }

            // Use the SSL socket factory for ldaps connections.
            environment.put(LDAP_SOCKET_FACTORY, LDAPSSLSOCKET_FACTORY);

        }
        else if ((ldapURL.endsWith(":636")) || (ldapURL.endsWith(":3269")))
        {
            // We were on an SSL port, so suggest ldaps.
            logger.log(Level.INFO, "LDAPContextFactory: Check url.  Only SSL "
                + "should be used on ports 636 or 3269.");
        }
        
        return environment;
    }

    /**
     * Create a new context for the given environment.
     * @param environment   environment to create the context with
     * @return created context
     * @throws NamingException if there is an error creating the
     *                         initial context
     */
    public static InitialDirContext createNewContext (Hashtable<?, ?> environment)
        throws NamingException
    {
        // The LDAP variant is returned so callers can use LdapContext operations on the result.
        return new AWTFreeInitialLdapContext(environment);
    }

    /**
     * Patches the JRE to work around a memory leak.
     */
    private static void patchJRE()
    {
        // On some JREs the SunJCE provider keeps strong references to
        // duplicate provider instances in an IdentityHashMap, which leaks
        // class loaders.  When PBKDF2WithHmacSHA1 is used on such a JRE the
        // map gets filled, and there is no other way to clear it, so the
        // map is pruned periodically.
        
        try
        {
            // Nothing to patch when the class doesn't exist.
            Class<?> bClass = null;
            try {
                // Must run before any key is generated. Without this class there is nothing to
                // prune.
                bClass = Class.forName("javax.crypto.SunJCE_b");
            }
            catch (ClassNotFoundException e) {
                logger.logp(Level.FINE, "LDAPContextFactory", "patchJRE",
                    "No SunJCE_b class found, patch not necessary.", e);
                return;
            }

            try {
                // Generating a throwaway key is what fills the map on affected JREs, so it must
                // come before the field is read. Only that side effect matters; the key is
                // discarded.
                SecretKeyFactory brokenFactory =
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE");
                
                // On affected JREs this fills the map with provider
                // instances; otherwise the map stays empty.
                brokenFactory.generateSecret
                        (new PBEKeySpec
                        ("test".toCharArray(),
                        new byte[]
                            { 0x01, 0x02, 0x04, 0x08, 0x10 },
                        1,
                        128));                
            }
            catch (NoSuchAlgorithmException e) {
                logger.logp(Level.FINE, "LDAPContextFactory", "patchJRE",
                    "Secret key algorithm PBKDF2WithHmacSHA1 not implemented,"
                    + " no patch needed.", e);
                return;
            }
            catch (NoSuchProviderException e) {
                logger.logp(Level.WARNING, "LDAPContextFactory", "patchJRE",
                    "SunJCE provider classes found, but no SunJCE provider "
                    + "found.", e);
                return;
            }
            catch (InvalidKeySpecException e) {
                // Unlike the other failures, this one continues, since the map may still need
                // pruning.
                logger.logp(Level.WARNING, "LDAPContextFactory", "patchJRE",
                    "Unexpected: Could not generate secret key; ignoring.", e);
            }
            
            Field eField;
            try {
                eField = bClass.getDeclaredField("e");
            }
            catch (NoSuchFieldException e) {
                logger.logp(Level.FINE, "LDAPContextFactory", "patchJRE",
                    "Problem field not found, no patch needed.", e);
                return;
            }
            
            // Only a static field declared as Map is read, because the get(null) below depends on
            // the field being static.
            if (!(eField.getType().equals(Map.class)) ||
                  !(Modifier.isStatic(eField.getModifiers()))) {
                // Stop if the field isn't what we expect
                logger.logp(Level.FINE, "LDAPContextFactory", "patchJRE",
                    "Problem field not of expected type, no patch needed.");
                return;
            }
            
            // Access is restored in the finally block even when reading the field fails.
            eField.setAccessible(true);
            try {
                Map<?, ?> value;
                try {
                    value = (Map<?, ?>)eField.get(null);
                }
                catch (IllegalArgumentException e) {
                    logger.logp(Level.WARNING, "LDAPContextFactory", "patchJRE",
                        "Unexpected: invalid argument while retrieving static"
                        + " field.", e);
                    return;
                }
                catch (IllegalAccessException e) {
                    logger.logp(Level.WARNING, "LDAPContextFactory", "patchJRE",
                        "Unable to retrieve field.", e);
                    return;
                }

                // If the map holds duplicate providers, we need to prune the
                // provider links
                if (value instanceof IdentityHashMap &&
                    value.size() > (new HashMap<Object,Object>(value)).size())
                {
                    // For the check above, three distinct but equal provider instances count 3 in
                    // the identity map and 1 in the HashMap copy. The first pass runs now on the
                    // calling thread, and later passes are scheduled.
                    Runnable reaper = new ProviderReaper (bClass, value);
                    reaper.run();
                    logger.logp(Level.FINE, "LDAPContextFactory", "patchJRE",
                        "JRE patch is off and running.");
                }
                else {
                    logger.logp(Level.FINE, "LDAPContextFactory", "patchJRE",
                        "JRE patch not needed.");
                }
            }
            finally {
                eField.setAccessible(false);
            }
        }
        catch (SecurityException e) {
            // Covers getDeclaredField and setAccessible when a security manager denies reflection.
            logger.logp(Level.WARNING, "LDAPContextFactory", "patchJRE",
                "Insufficient privileges to patch JRE.", e);
        }
    }

    /**
     * Locks on the SunJCE_b class object while pruning, and reschedules itself after each pass.
     */
    private static class ProviderReaper implements Runnable
    {

        public ProviderReaper (Object sync, Map<?, ?> target)
        {
            this.target = target;
            this.sync = sync;
        }

        @Override
        public void run ()
        {
            synchronized (sync)
            {
                Iterator<?> it = target.keySet().iterator();

                while (it.hasNext())
                {
                    Object next = it.next();

                    // Remove copies equal to the SunJCE provider, keeping
                    // the registered instance itself
                    if (!(next == trueProvider) && trueProvider.equals(next))
                    {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during iteration.
                        it.remove();
                    }
                }
            }

            // Remove links every 10 minutes
            Scheduler.schedule(this, 600000L);
        }

        /**
         * Captured when the reaper is constructed; every later pass compares against this
         * instance.
         */
        private final Provider trueProvider =
            Security.getProvider("SunJCE");

        private final Map<?, ?> target;

        private final Object sync;
    }

    static
    {
        try
        {
            // Throwable is caught so that a failed patch never stops this class from loading.
            patchJRE();
        }
        catch (Throwable t)
        {
            logger.logp(Level.WARNING, "LDAPContextFactory", "static block",
                "Error patching JRE", t);
        }

        if (JREUtil.getJRE() == JREUtil.JRE_IBM)
        {
	        /*
	         * If this is an IBM JRE then register the IBMSASL security provider.
	         */
	        if (JREUtil.getJREVersion() >= 5)
	        {
	            try
	            {
	                // Failures are logged rather than thrown, so class loading continues.
	                JREUtil.checkForAndAddProvider (
	                    "com.ibm.security.sasl.IBMSASL", false);
	            }
	            catch (InstantiationException e)
	            {
	                logger.log (Level.SEVERE,
	                    "Could not install IBMSASL security provider.", e);
	            }
	            catch (IllegalAccessException e)
	            {
	                logger.log (Level.SEVERE,
	                    "Could not install IBMSASL security provider.", e);
	            }
	            catch (ClassNotFoundException e)
	            {
	                logger.log (Level.SEVERE,
	                    "Could not install IBMSASL security provider.", e);
	            }
	        }
        }
    }
}
