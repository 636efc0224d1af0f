package com.ixravio.management.service.location;

import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.impl.ldap.LDAPNamingService;
import com.ixravio.management.service.ldap.LDAPFarm;

/**
 * Factory class for {@link LocationService}s.
 *
 */
public class LocationServiceFactory {

    /**
     * Retrieves an instance of a {@link LocationService} using the provided directory farm.
     * 
     * @param farm the directory farm to use
     * @return a location service implementation, backed by an LDAP repository
     * @throws NamingServiceException
     */
    public static LocationService getLocationService(LDAPFarm farm) throws NamingServiceException {
        return LDAPNamingService.getInstance(farm);
    }

    /**
     * Retrieves an instance of a {@link LocationService} using the default directory farm.
     * 
     * @return a location service implementation, backed by an LDAP repository
     * @throws NamingServiceException
     */
    public static LocationService getLocationService() throws NamingServiceException {
        return LDAPNamingService.getInstance(LDAPFarm.getInstance());
    }
}
