/*
 * Builds a Service from one directory entry's attributes, keeping one value per schema attribute
 * in a map keyed by schema value name. After copying, ServiceType is converted to an Integer and
 * ServiceObjectName to a JMX ObjectName, so the typed getters can cast without parsing. getServer
 * resolves the Binding property through the owning LDAPNamingService, and equality rests on the
 * service UID together with that naming service's LDAP farm.
 */
package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.Server;
import com.ixravio.management.Service;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.util.Map;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * A service built from one directory entry. Only attributes accepted by
 * BaseLDAPSchema.isIxravioValue are kept, stored under their schema value names.
 */
class LDAPService implements Service {
    private final static Logger logger = ManagementLogger.getLogger("com.ixravio.management.ldap");
    
    /**
     * Holds the converted values after construction; getProperties hands this same map to callers.
     */
    private final Map<String,Object> properties;
    private final LDAPNamingService service;
    
    private LDAPService(Path path, LDAPNamingService service, Attributes attributes)
            throws NamingServiceException {
        logger.entering("LDAPService", "LDAPService", new Object[] {path, service, attributes});
        
        properties = new CaseInsensitiveMap<>();
        this.service = service;

        try {
            NamingEnumeration<? extends Attribute> ne = attributes.getAll();
            while (ne.hasMore()) {
                Attribute attribute = ne.next();
                if (BaseLDAPSchema.isIxravioValue(attribute.getID())) {
                    // attribute.get() stores only the first value of a multi-valued attribute.
                    properties.put(BaseLDAPSchema.getSchemaValueName(attribute.getID()), attribute.get());
                }
            }
        } catch (NamingException e) {
            // Any directory read failure aborts construction and is wrapped as
            // NamingServiceException.
            throw new NamingServiceException(logger, e);
        }

        // ServiceType needs to be stored as an integer
        if (properties.containsKey("ServiceType"))
            properties.put("ServiceType", Integer.valueOf((String)properties.get("ServiceType")));
        // ServiceObjectName needs to be stored as a javax.management.ObjectName
        if (properties.containsKey("ServiceObjectName")) {
            // A non-numeric ServiceType makes Integer.valueOf throw NumberFormatException
            // unwrapped, whereas a malformed ObjectName here is wrapped with the path and the bad
            // value.
            try {
                properties.put("ServiceObjectName",
                               ObjectName.getInstance((String)properties.get("ServiceObjectName")));
            } catch (MalformedObjectNameException e) {
                throw new NamingServiceException(logger,
                                                 "Expected ObjectName at " + path.toString() +
                                                 ", got " + (String)properties.get("ServiceObjectName"), 
                                                 e);
            }
        }
        logger.exiting("LDAPService", "LDAPService");
    }
    
    static LDAPService getInstance(Path path, LDAPNamingService service, Attributes attributes)
            throws NamingServiceException {
        return new LDAPService(path, service, attributes);
    }
    
    public String getServiceName() {
        return (String)properties.get("ServiceName");
    }

    public String getServiceUID() {
        return (String)properties.get("ServiceUID");
    }
    
    public Map<String, Object> getProperties() {
        return properties;
    }

    public Server getServer() throws ManagementException {
        // The Binding property holds a path string, which the naming service resolves to its
        // Server.
        Path path = new Path((String)properties.get("Binding"));
        return service.getServer(path);
    }

    public Object getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public ObjectName getServiceMBeanName() {
        return (ObjectName)properties.get("ServiceObjectName");
    }

    public int getServiceType() {
        // Expects ServiceType to have been present and converted in the constructor; if it was
        // absent, unboxing null throws NullPointerException.
        return ((Integer)properties.get("ServiceType")).intValue();
    }

    @Override
    public boolean equals(Object other) {
        // Any Service implementation compares equal when both its UID and its LDAP farm match this
        // one's.
        if (!(other instanceof Service)) {
            return false;
        }

        Service arg = (Service)other;
        return arg.getServiceUID().equals(getServiceUID()) &&
               arg.getLdapFarm().equals(getLdapFarm());
    }

    @Override
    public int hashCode() {
        // Combines the same two values that equals compares, so equal LDAPService instances give
        // equal hash codes.
        return getServiceUID().hashCode() + getLdapFarm().hashCode();
    }

	/**
	 * The farm comes from the naming service passed to the constructor.
	 */
	public LDAPFarm getLdapFarm() {
		return this.service.getLdapFarm();
	}
}
