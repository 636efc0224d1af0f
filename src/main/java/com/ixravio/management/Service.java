package com.ixravio.management;

import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.util.Map;

import javax.management.ObjectName;

/**
 * Abstracts server services in the
 * management framework.
 * 
 *
 */
public interface Service {

    /** Unknown service type */
    public static final int TYPE_UNKNOWN = 0x00;
    
    /** Service type bound to enterprise domain */
    public static final int TYPE_ENTERPRISE = 0x01;

    /** Service type bound to domain, across enterprise */
    public static final int TYPE_DOMAIN = 0x02;

    /** Service type bound to node, across enterprise and domains */
    public static final int TYPE_NODE = 0x03;

    /** Service type bound to domain/node combination, a.k.a. regional service */
    public static final int TYPE_DOMAIN_NODE = 0x04;

    /** Service type bound to environment */
    public static final int TYPE_ENVIRONMENT = 0x05;
    
    /** Service type bound to a global value (shared by servers) */
    public static final int TYPE_GLOBAL = 0x06;

    /** Service type bound to an application instance (identified by a unique ID) order */
    public static final int TYPE_INSTANCE = 0x07;

    /** Service type bound to a global value (shared by servers) for a given unique instance ID */
    public static final int TYPE_GLOBAL_INSTANCE = 0x08;

    /** Service type bound to node, but targeted a different region */
    public static final int TYPE_NODE_TARGET = 0x09;

    /** Service type bound to enterprise, but targeted a different region */
    public static final int TYPE_TARGET = 0x0A;

    /** Server name a.k.a. host name */
    public static final String PROPERTY_SERVER_NAME = "ServerName";

    /** Server node or managed server name */
    public static final String PROPERTY_SERVER_NODE = "ServerNode";

    /** Server binding or exported name for proxied servers */
    public static final String PROPERTY_SERVER_BINDING = "Binding";

    /** A Service unique ID combined of Enterprise+Domain+Node+ServiceName */
    public static final String PROPERTY_SERVICE_UID = "ServiceUID";

    /** Service type: TYPE_ENTERPRISE, TYPE_NODE, ... */
    public static final String PROPERTY_SERVICE_TYPE = "ServiceType";

    /** Service name */
    public static final String PROPERTY_SERVICE_NAME = "ServiceName";

    /** Target environment name, corresponds to node environment of the server */
    public static final String PROPERTY_TARGET_ENVIRONMENT = "ServiceEnvironment";

    /** Target domain name, corresponds to domain name of the server */
    public static final String PROPERTY_TARGET_DOMAIN = "ServiceDomain";

    /** Target node name for a given service */
    public static final String PROPERTY_TARGET_NODE = "ServiceNode";
    
    /** Target service name or DNS for a given service */
    public static final String PROPERTY_TARGET_NAME = "ServiceTarget";

    /** Property that holds user-custom data for a given service */
    public static final String PROPERTY_SERVICE_CUSTOM_1 = "CustomServiceProperty1";

    /** Property that holds user-custom data for a given service */
    public static final String PROPERTY_SERVICE_CUSTOM_2 = "CustomServiceProperty2";

    /** Property that holds user-custom data for a given service */
    public static final String PROPERTY_SERVICE_CUSTOM_3 = "CustomServiceProperty3";

    /** Property that holds user-custom data for a given service */
    public static final String PROPERTY_SERVICE_CUSTOM_4 = "CustomServiceProperty4";

    /** Property that holds user-custom data for a given service */
    public static final String PROPERTY_SERVICE_CUSTOM_5 = "CustomServiceProperty5";

    /** Property SIMPLE. Simple service type */
    public static final String PROPERTY_SERVICE_SIMPLE_1 = "SimpleServiceProperty1";

    /** Property SIMPLE. Simple service type */
    public static final String PROPERTY_SERVICE_SIMPLE_2 = "SimpleServiceProperty2";

    /** Property SIMPLE. Simple service type */
    public static final String PROPERTY_SERVICE_SIMPLE_3 = "SimpleServiceProperty3";

    /** Property used to specify application version holding this service */
    public static final String PROPERTY_VERSION = "ServiceVersion";

    /** Profile name used in LDAP applications */
    public static final String PROPERTY_PROFILE_NAME = "ProfileName";

    /** Propery used to reference a LDAPFarm using a name within the configuratoin */
    public static final String PROPERTY_LDAP_FARM = "ldapfarm";

    /** Propery used to externally reference a LDAPFarm using an abstracted reference */
    public static final String PROPERTY_LDAP_REFERENCE = "ldapRef";
    
    /**
     * Gets the name of this service.
     * 
     * @return Returns the name of the service.
     */
    String getServiceName();

    /**
     * Gets the unique identifier for this service.
     * 
     * @return Returns the unique identifier for this service.
     */
    String getServiceUID();
    
    /**
     * Gets the type of this service.
     * 
     * @return Returns the type of this service.
     */
    int getServiceType();
    
    /**
     * Gets the properties defined for this service.
     * 
     * @return Returns the properties defined for this service.
     */
    Map<String, Object> getProperties();

    /**
     * Gets the server associated to this service.
     * 
     * @return The server associated to this service.
     * @throws ManagementException Management related exception.
     */
    Server getServer() throws ManagementException;

    /**
     * Gets the LDAPFarm associated with this Service.
     * 
     * @return Returns the referenced LDAPFarm.
     */
    LDAPFarm getLdapFarm();
    
    /**
     * Gets the value of a specific property defined for this service.
     * 
     * @param propertyName The name of the property to return.
     * @return Returns the value of a specific property defined for this service or 
     * {@code null} if the property is undefined.
     */
    Object getProperty(String propertyName);
    
    /**
     * Gets the service MBean name;
     * 
     * @return The MBean.
     */
    ObjectName getServiceMBeanName();

}
