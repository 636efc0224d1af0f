/*
 * Builds the environment map for a JMX remote connection from the JAAS Subject bound to the
 * current access-control context. Credentials go in as a three-element array of username, password
 * and locale string. The class loaders and provider packages set through the static setters are
 * added when non-null, and the connection check period is set to zero. The farm overload picks the
 * username and password whose principal belongs to the given farm. The settings are plain static
 * fields shared by all callers, without synchronization.
 */
package com.ixravio.management.util;

import com.ixravio.management.security.authentication.PasswordCredential;
import com.ixravio.management.security.authentication.UsernamePrincipal;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.security.AccessController;
import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

public final class JMXEnvironmentFactory
{
    /**
     * A null setting means its key is left out of every map built afterwards.
     */
    private static ClassLoader defaultClassLoader = null;
    private static ClassLoader providerClassLoader = null;
    private static String providerPackages = null;
    
    public static Map<String,?> createMap()
    {
        HashMap<String,Object> environment = new HashMap<String,Object>();
        
        String[] credentials = new String[3];
        // Returns the Subject bound to the current access-control context, typically through
        // Subject.doAs. Without one, no map is built.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null)
        {
            throw new SecurityException("Cannot connect without a subject!");
        }
        Set<UsernamePrincipal> usernames = subject.getPrincipals(UsernamePrincipal.class);
        if (usernames.isEmpty())
        {
            throw new SecurityException("Can't connect: No username in subject!");
        }
        // If the Subject holds several usernames, the first in set iteration order is used, with
        // no link to the password chosen below.
        credentials[0] = usernames.iterator().next().getName();
        Set<PasswordCredential> passwords = subject.getPrivateCredentials(PasswordCredential.class);
        if (passwords.isEmpty())
        {
            throw new SecurityException("Can't connect: No password in subject!");
        }
        credentials[1] = passwords.iterator().next().getPassword();
        Set<Locale> locales = subject.getPublicCredentials(Locale.class);
        if (locales.isEmpty())
        {
            // Without a Locale public credential, the JVM default locale's string form is sent.
            credentials[2] = Locale.getDefault().toString();
        }
        else
        {
            credentials[2] = locales.iterator().next().toString();
        }
        environment.put("jmx.remote.credentials", credentials);

        if (defaultClassLoader != null)
            environment.put("jmx.remote.default.class.loader", defaultClassLoader);
        if (providerClassLoader != null)
            environment.put("jmx.remote.protocol.provider.class.loader", providerClassLoader);
        if (providerPackages != null)
            environment.put("jmx.remote.protocol.provider.pkgs", providerPackages);
        // A check period of zero turns off the JMX client's periodic connection check.
        environment.put("jmx.remote.x.client.connection.check.period", new Integer(0));
        return environment;
    }
    
    public static Map<String,?> createMap(LDAPFarm farm)
    {
        HashMap<String,Object> environment = new HashMap<String,Object>();
        
        String[] credentials;
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null)
        {
            throw new SecurityException("Cannot connect without a subject!");
        }
        Set<PasswordCredential> passwords = subject.getPrivateCredentials(PasswordCredential.class);
        if (passwords.isEmpty())
        {
            throw new SecurityException("Can't connect: No password in subject!");
        }
        credentials = new String[3];
        // Takes the first password whose principal is a UsernamePrincipal from an authenticator of
        // the given farm, matched with equals. Other credential types are skipped.
        for (PasswordCredential password : passwords) 
        {
            Principal principal = password.getPrincipal();
            if (principal instanceof UsernamePrincipal) 
            {
                if (((UsernamePrincipal) principal).getAuthenticator().getFarm().equals(farm)) 
                {
                    credentials[0] = principal.getName();
                    credentials[1] = password.getPassword();
                    break;
                }
            }
        }
        // Passwords that exist but match no principal of this farm still end here with the "No
        // username" exception.
        if (credentials[0] == null)
        {
            throw new SecurityException("Can't connect: No username in subject!");
        }
        Set<Locale> locales = subject.getPublicCredentials(Locale.class);
        if (locales.isEmpty())
        {
            credentials[2] = Locale.getDefault().toString();
        }
        else
        {
            credentials[2] = locales.iterator().next().toString();
        }
        environment.put("jmx.remote.credentials", credentials);
        
        if (defaultClassLoader != null)
            environment.put("jmx.remote.default.class.loader", defaultClassLoader);
        if (providerClassLoader != null)
            environment.put("jmx.remote.protocol.provider.class.loader", providerClassLoader);
        if (providerPackages != null)
            environment.put("jmx.remote.protocol.provider.pkgs", providerPackages);
        environment.put("jmx.remote.x.client.connection.check.period", new Integer(0));
        return environment;
    }
    
    public static ClassLoader getDefaultClassLoader()
    {
        return defaultClassLoader;
    }

    public static void setDefaultClassLoader(ClassLoader defaultClassLoader)
    {
        JMXEnvironmentFactory.defaultClassLoader = defaultClassLoader;
    }

    public static ClassLoader getProviderClassLoader()
    {
        return providerClassLoader;
    }

    public static void setProviderClassLoader(ClassLoader providerClassLoader)
    {
        JMXEnvironmentFactory.providerClassLoader = providerClassLoader;
    }
    
    public static String getProviderPackages()
    {
        return providerPackages;
    }

    public static void setProviderPackages(String providerPackages)
    {
        JMXEnvironmentFactory.providerPackages = providerPackages;
    }
    
    /**
     * A private constructor, so the class offers only static methods.
     */
    private JMXEnvironmentFactory()
    {
    }
    
}
