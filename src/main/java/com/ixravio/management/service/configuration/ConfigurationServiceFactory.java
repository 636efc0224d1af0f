package com.ixravio.management.service.configuration;

import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.impl.ldap.LDAPNamingService;
import com.ixravio.management.service.ldap.LDAPFarm;

/**
 * A simple factory class to provide access to a ConfigurationService instance.
 */
public class ConfigurationServiceFactory {

    /**
     * Method to retrieve the instance of ConfigurationService.
     *
     * @return
     */
    public static ConfigurationService getConfigurationService() throws NamingServiceException {
        // Backed by LDAPNamingService on the default LDAPFarm instance; callers see only the
        // ConfigurationService interface.
        return LDAPNamingService.getInstance(LDAPFarm.getInstance());
    }

    /**
     * Method to retrieve an instance of ConfigurationService using the given LDAPFarm.
     * 
     * @param farm
     * @return
     * @throws NamingServiceException
     */
    public static ConfigurationService getConfigurationService(LDAPFarm farm) throws NamingServiceException {
        // Same backing service, bound to the caller's farm instead of the default one.
        return LDAPNamingService.getInstance(farm);
    }
}
