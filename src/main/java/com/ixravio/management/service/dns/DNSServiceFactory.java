package com.ixravio.management.service.dns;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.dns.impl.DNSServiceImpl;
import com.ixravio.management.util.ServiceLookup;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to return a valid DNSService.
 */
public class DNSServiceFactory {

    private final static Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.dns");
    /**
     * Written only inside the synchronized getDNSService, and never reset once set.
     */
    private static DNSService instance = null;

    /**
     * Method to retrieve an instance of DNSService.  An instance of this service is lazy
     * initialized on the first call.
     *
     * @return
     */
    public static synchronized DNSService getDNSService() {
        if (instance == null) {
            try {
                // The provider needs an accessible no-argument constructor. Any Throwable,
                // including a class that is not a DNSService, falls back to DNSServiceImpl and is
                // logged only at FINE.
                Class<?> serviceProvider = ServiceLookup.lookup(DNSService.class);
                instance = (DNSService) serviceProvider.newInstance();
            } catch (Throwable e) {
                if( logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, DNSServiceFactory.class.getSimpleName(), "getDNSService", "Could not locate DNS service, using default.", e);
                }
                instance = new DNSServiceImpl();
            }
        }
        return instance;
    }

    /**
     * Disabled constructor.
     */
    private DNSServiceFactory() {
    }
}
