package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.Server;
import com.ixravio.management.Service;
import com.ixravio.management.configuration.EntrySchema;
import com.ixravio.management.configuration.ProfileManager;
import com.ixravio.management.configuration.ProfileSchema;
import com.ixravio.management.configuration.ValueSchema;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.exception.Verifier;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.InvalidPathException;
import com.ixravio.management.service.NamingService;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.configuration.ConfigurationService;
import com.ixravio.management.service.ldap.InvalidServerException;
import com.ixravio.management.service.ldap.LDAPDirectories;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.request.DestroySubcontextRequest;
import com.ixravio.management.service.ldap.request.NameParserRequest;
import com.ixravio.management.service.ldap.request.PermissiveModifyControl;
import com.ixravio.management.service.ldap.request.TreeDeleteControl;
import com.ixravio.management.service.location.LocationService;
import com.ixravio.management.util.CaseInsensitiveMap;
import com.ixravio.management.util.CaseInsensitiveSet;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.remote.JMXServiceURL;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Provides a map-like interface directly to an LDAP/X500-type tree.
 * An instance of this class always points to a specific location on the LDAP tree, making
 * it possible to manipulate not only particular entries, but entire subtrees.
 * 
 */
public class LDAPNamingService implements NamingService, LocationService, ConfigurationService {
    /**
     * A map relating element types to specific LDAP object classes.
     */
    private static final HashMap<ElementType, Attribute> objectClassMap = new HashMap<ElementType, Attribute>();
    /**
     * An empty string array, to avoid the generic type annotation on Collection.toArray(Object[])
     */
    private static final String[] emptyStringArray = new String[0];
    /**
     * An empty modifications array, to avoid generic type annotation
     */
    private static final ModificationItem[] modifyArray = new ModificationItem[0];
    /**
     * A set of attributes used to identify values not in the Ixravio namespace
     */
    private static final CaseInsensitiveSet nonIxravioAttr = new CaseInsensitiveSet(Arrays.asList(new String[] {"cn",
            "sn", "givenName", "displayName", "mail"}));
    /**
     * A simple date formatter for converting dates to strings according to 
     * RFC 2251 GeneralizedTime.
     */
    private static final SimpleDateFormat generalizedTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
    /*
     * Static initialization block to set up the object class map
     */
    static {
        //Set the generalized time zone to GMT
        generalizedTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        /*
         * Configuration tree objectClasses
         */
        objectClassMap.put(ElementType.Root, constructObjectClass(new String[] {"domain"}));
        // Static initializers run in text order, and this block uses only fields declared above
        // it. The map is complete before any instance exists. Several types share the generic
        // ixravioContainer class, so the element type alone decides the RDN attribute in toName.
        objectClassMap.put(ElementType.Data, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.CallHome, constructObjectClass(new String[] {"top", "ixravioCallHomeConfig"}));
        objectClassMap.put(ElementType.CallHomeRequestGroup,
                           constructObjectClass(new String[] {"ixravioCallHomeRequestGroupConfig", "top"}));
        objectClassMap.put(ElementType.CallHomeRequestEntry,
                           constructObjectClass(new String[] {"ixravioCallHomeRequestEntryConfig", "top"}));
        objectClassMap.put(ElementType.CallHomeRequestFilter,
                           constructObjectClass(new String[] {"ixravioCallHomeRequestFilterConfig", "top"}));
        objectClassMap
                .put(ElementType.DatabasePurposeGroup,
                     constructObjectClass(new String[] {"ixravioDatabasePurposeGroupConfig", "top"}));
        objectClassMap.put(ElementType.CallHomeDatabasePurposeEntry,
                           constructObjectClass(new String[] {"ixravioDatabasePurposeEntryConfig", "top"}));
        objectClassMap.put(ElementType.Enterprises, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.Enterprise, constructObjectClass(new String[] {"top", "ixravioEnterprise"}));
        objectClassMap.put(ElementType.Nodes, constructObjectClass(new String[] {"ixravioNodeContainer", "top"}));
        objectClassMap.put(ElementType.Node, constructObjectClass(new String[] {"ixravioNode", "top"}));
        objectClassMap.put(ElementType.MillenniumAgents, constructObjectClass(new String[] {"ixravioContainer", "top"}));
        objectClassMap.put(ElementType.AgentDomain, constructObjectClass(new String[] {"ixravioContainer", "top"}));
        objectClassMap.put(ElementType.MillenniumAgent,
                           constructObjectClass(new String[] {"ixravioMillenniumAgent", "top"}));
        objectClassMap.put(ElementType.JMXServer, constructObjectClass(new String[] {"ixravioServer", "top"}));
        objectClassMap.put(ElementType.Services, constructObjectClass(new String[] {"ixravioServiceContainer", "top"}));
        objectClassMap.put(ElementType.ServiceGroup, constructObjectClass(new String[] {"ixravioServiceGroup"}));
        objectClassMap.put(ElementType.JMXService, constructObjectClass(new String[] {"ixravioService"}));
        objectClassMap.put(ElementType.RelationshipGroups,
                           constructObjectClass(new String[] {"ixravioRelationshipGroups", "top"}));
        objectClassMap.put(ElementType.RelationshipGroup,
                           constructObjectClass(new String[] {"ixravioRelationshipGroup", "top"}));
        objectClassMap.put(ElementType.Relationships,
                           constructObjectClass(new String[] {"ixravioRelationships", "top"}));

        objectClassMap.put(ElementType.Configuration, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.EnterpriseProfile,
                           constructObjectClass(new String[] {"top", "ixravioEnterpriseProfileConfig"}));
        objectClassMap.put(ElementType.Profile, constructObjectClass(new String[] {"top", "ixravioProfileConfig"}));
        objectClassMap.put(ElementType.Settings, constructObjectClass(new String[] {"top", "ixravioSettingsConfig"}));

        objectClassMap.put(ElementType.Measurement, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap
                .put(ElementType.MeasurementServer, constructObjectClass(new String[] {"ixravioMeasurementServer",
                        "top"}));
        objectClassMap.put(ElementType.MeasurementConfiguration, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.MeasurementDefinitions, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.MeasurementProfiles, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.MeasurementDefinition,
                           constructObjectClass(new String[] {"top", "ixravioMeasurementDefinition"}));
        objectClassMap.put(ElementType.MeasurementVersion,
                           constructObjectClass(new String[] {"top", "ixravioMeasurementVersion"}));
        objectClassMap.put(ElementType.MeasurementProfile,
                           constructObjectClass(new String[] {"top", "ixravioMeasurementProfile"}));

        objectClassMap.put(ElementType.OutlierPolicies, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.OutlierPolicy,
                           constructObjectClass(new String[] {"top", "ixravioOutlierPolicy"}));
        objectClassMap.put(ElementType.FilterGroups, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.FilterGroup, constructObjectClass(new String[] {"top", "ixravioFilterGroup"}));
        /*
         * Security objectclasses
         */
        objectClassMap.put(ElementType.Users, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.User, constructObjectClass(new String[] {"top", "ixravioAuthUser"}));
        objectClassMap.put(ElementType.UserEntry, constructObjectClass(new String[] {"top", "ixravioAuthUserEntry"}));
        objectClassMap.put(ElementType.Roles, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.Role, constructObjectClass(new String[] {"ixravioAuthRole"}));
        objectClassMap.put(ElementType.RolePermissions, constructObjectClass(new String[] {"ixravioAuthRolePermission"}));
        objectClassMap.put(ElementType.EnterpriseGroups, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.EnterpriseGroup, constructObjectClass(new String[] {"ixravioAuthEnterpriseGroup"}));
        objectClassMap.put(ElementType.Permissions, constructObjectClass(new String[] {"ixravioContainer"}));
        objectClassMap.put(ElementType.Permission, constructObjectClass(new String[] {"ixravioAuthPermission"}));
        
        /* 
         * Server Group objectClasses
         */
        objectClassMap.put(ElementType.ServerGroups, constructObjectClass(new String[] {"top", "ixravioContainer"}));

        objectClassMap.put(ElementType.ServerGroupsEnterprises,
                           constructObjectClass(new String[] {"ixravioContainer", "top"}));
        objectClassMap.put(ElementType.ServerGroupsEnterprise, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.ServerGroupsDomains,
                           constructObjectClass(new String[] {"ixravioContainer", "top"}));
        objectClassMap.put(ElementType.ServerGroupsDomain, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.ServerGroupsGroups, constructObjectClass(new String[] {"ixravioContainer", "top"}));
        objectClassMap.put(ElementType.ServerGroup, constructObjectClass(new String[] {"top", "ixravioServerGroup"}));
        objectClassMap.put(ElementType.ServerGroupEntry, constructObjectClass(new String[] {"top", "ixravioGroupEntry"}));

        /*
         * Operations object classes
         */
        objectClassMap.put(ElementType.Notes, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.NotesEnterprise, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.NotesService, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.Note, constructObjectClass(new String[] {"top", "ixravioNote"}));
        
        objectClassMap.put(ElementType.MessageLogFilter, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.MessageLogFilterEnterprise, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.MessageLogFilterTag, constructObjectClass(new String[] {"top", "ixravioMessageLogMessageLogFilter"}));
        
        /*
         * Deployment objectClasses
         */
        objectClassMap.put(ElementType.Deployment, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        
        objectClassMap.put(ElementType.Bundles, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.Bundle, constructObjectClass(new String[] {"top", "ixravioDeploymentBundle"}));
        
        objectClassMap.put(ElementType.BundleFilters, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.BundleFilter, constructObjectClass(new String[] {"top", "ixravioDeploymentBundleFilter"}));
        
        objectClassMap.put(ElementType.BundleDependencies, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        objectClassMap.put(ElementType.BundleDependency, constructObjectClass(new String[] {"top", "ixravioDeploymentBundleDependency"}));
        
        /*
         * Guardian configuration object classes
         */
        objectClassMap.put(ElementType.GuardianConfiguration, constructObjectClass(new String[] {"top", "ixravioContainer"}));
        
        objectClassMap.put(ElementType.GuardianProfile, constructObjectClass(new String[] {"top", "ixravioGuardianProfileConfig"}));
        
        objectClassMap.put(ElementType.GuardianProfileEnterpriseGroup, constructObjectClass(new String[] {"top", "ixravioGuardianProfileEnterpriseGroupConfig"}));
        objectClassMap.put(ElementType.GuardianProfileEnterprise, constructObjectClass(new String[] {"top", "ixravioGuardianEnterpriseConfig"}));
        objectClassMap.put(ElementType.GuardianProfileActivityConfigGroup, constructObjectClass(new String[] {"top", "ixravioActivityConfigGroupConfig"}));
        objectClassMap.put(ElementType.GuardianProfileActivityConfig, constructObjectClass(new String[] {"top", "ixravioActivityConfigConfig"}));
        
        objectClassMap.put(ElementType.GuardianActivityOverride, constructObjectClass(new String[] {"top", "ixravioActivityOverrideConfig"}));
        
        objectClassMap.put(ElementType.GuardianProfileGroup, constructObjectClass(new String[] {"top", "ixravioGuardianSettingsConfig"}));
        
        objectClassMap.put(ElementType.GuardianSettings, constructObjectClass(new String[] {"top", "ixravioGuardianSettingsConfig"}));
        
        objectClassMap.put(ElementType.GuardianDataStoresGroup, constructObjectClass(new String[] {"top", "ixravioDataStoreGroupConfig"}));
        objectClassMap.put(ElementType.GuardianProfileDataStore, constructObjectClass(new String[] {"top", "ixravioDataStoreConfig"}));
        
        objectClassMap.put(ElementType.GuardianHealthConfigGroup, constructObjectClass(new String[] {"top", "ixravioGuardianHealthConfigGroupConfig"}));
        objectClassMap.put(ElementType.GuardianHealthPlugin, constructObjectClass(new String[] {"top", "ixravioGuardianHealthPluginConfig"}));
        objectClassMap.put(ElementType.GuardianHealthHandler, constructObjectClass(new String[] {"top", "ixravioGuardianHealthHandlerConfig"}));
    }
    /**
     * The LDAP farm to use for operations
     */
    private final LDAPFarm farm;
    /**
     * The root of the Ixravio tree
     */
    private final Name root;
    /**
     * The LDAP schema in use
     */
    private BaseLDAPSchema schema = null;
    /**
     * The connection to the directory
     */
    private final LdapContext connection;
    /**
     * Mappings from LDAPFarm to LDAPNamingService, kept so that only one service
     * is ever instantiated per farm.
     */
    private static final HashMap<LDAPFarm, LDAPNamingService> serviceMap = new HashMap<LDAPFarm, LDAPNamingService>();

    /**
     * Gets an instance of the LDAPNamingService for the default LDAP farm.
     * @return A reference to an LDAPNamingService
     * @throws NamingServiceException
     */
    @Deprecated
    public static LDAPNamingService getInstance() throws NamingServiceException {
        // Uses the farm returned by LDAPFarm.getInstance().
        return getInstance(LDAPFarm.getInstance());
    }

    /**
     * Gets an instance of LDAPNamingService that uses the supplied LDAP farm.
     * @param farm The LDAP farm to use for the service.
     * @return A reference to an LDAPNamingService
     * @throws NamingServiceException
     */
    public static LDAPNamingService  getInstance (LDAPFarm farm) throws NamingServiceException {
        // The lock is held across both lookup and construction, so concurrent callers for the same
        // farm get one instance. A failed construction caches nothing, and the next call tries
        // again.
        synchronized (serviceMap) {
            try {
                LDAPNamingService service = serviceMap.get(farm);
                if (service == null) {
                    service = new LDAPNamingService(farm);
                    serviceMap.put(farm, service);
                }
                return service;
            } catch (NamingException e) {
                throw new NamingServiceException(logger, e);
            }
        }
    }

    /**
     * Constructor (private), may be called only from getInstance
     * 
     * @throws NamingServiceException
     * @throws NamingException 
     */
    private LDAPNamingService (LDAPFarm farm) throws NamingServiceException, NamingException {
        this.farm = farm;
        connection = farm.getIxravioContext();
        // root is the parsed empty name, relative to the Ixravio context. Names are always built on
        // clones, so root itself never changes.
        root = farm.executeRequest(new NameParserRequest("")).parse("");
    }
        
    /**
     * Converts a Path to a Name that can be used to access the LDAP directory
     * 
     * @param path The Path to be converted
     * @return The similar Name
     */
    public Name toName(Path path) throws InvalidPathException {
        // Each path element appends one RDN after a clone of root. Most types use cn, and the
        // types listed below use their own naming attribute. For example, a JMXService element
        // "svc1" adds ixravioServiceUID=svc1.
        logger.entering("LDAPNamingService", "toName", path);
        Name result = (Name) root.clone();
        int size = path.size();
        for (int i = 0; i < size; i++) {
            try {
                ElementType type = path.getType(i);
                if (type.equals(ElementType.ServiceGroup)) {
                    result.add("ixravioServiceName=" + path.getString(i));
                } else if (type.equals(ElementType.JMXService)) {
                    result.add("ixravioServiceUID=" + path.getString(i));
                } else if (type.equals(ElementType.EnterpriseGroup)) {
                    result.add("ixravioGroupUID=" + path.getString(i));
                } else if (type.equals(ElementType.Role)) {
                    result.add("ixravioRoleUID=" + path.getString(i));
                } else if (type.equals(ElementType.MillenniumAgent)) {
                    result.add("ixravioMillenniumAgentUID=" + path.getString(i));
                } else if (type.equals(ElementType.MeasurementServer)) {
                    result.add("ixravioMeasurementServerUID=" + path.getString(i));
                } else if (type.equals(ElementType.MeasurementDefinition)) {
                    result.add("ixravioMeasurementDefinitionUID=" + path.getString(i));
                }  else if (type.equals(ElementType.GuardianActivityOverride)) {
                    result.add("ixravioGuardianActivityOverrideUID=" + path.getString(i));
                } else if (type.equals(ElementType.Bundle)) {
                    result.add("ixravioBundleUID=" + path.getString(i));
                } else if (type.equals(ElementType.BundleFilter)) {
                    result.add("ixravioBundleFilterUID=" + path.getString(i));
                } else if (type.equals(ElementType.BundleDependency)) {
                    result.add("ixravioBundleDependencyUID=" + path.getString(i));
                } else {
                    result.add("cn=" + path.getString(i));
                }
            } catch (InvalidNameException e) {
                logger.logp(Level.WARNING,
                            "LDAPNamingService",
                            "toName",
                            "Couldn't convert to LDAP name: {0}",
                            path);
                // A value that cannot form an RDN is reported as an invalid path.
                throw new InvalidPathException(logger, "Could not convert to LDAP name.", path);
            }
        }
        logger.exiting("LDAPNamingService", "toName", result);
        return result;
    }

    /**
     * Converts an LDAP Name to a Path object
     * @param name Name to convert
     * @return A Path object suitable for access in the Management Framework
     */
    public Path toPath(Name name) throws InvalidPathException {
        int length = name.size();
        // Names built from search results include the root, so the root is removed and the path
        // starts below it.
        if (name.startsWith(root)) {
            name = name.getSuffix(root.size());
        }
        Path result = new Path();
        for (int i = 0; i < length; i++) {
            // Only the RDN value is kept, so "cn=Services" becomes "Services" and
            // "ixravioServiceUID=svc1" becomes "svc1".
            result.add(stripLDAP(name.get(i)));
        }
        return result;
    }

    /**
     * Take an LDAP name and turn it into a value useful to the service manager.
     * 
     * @param string Name to strip
     * @return Stripped name
     */
    private static String stripLDAP(String string) {
        // Everything after the first "=" is the value
        return string.substring(string.indexOf('=') + 1);

    }

    /**
     * Retrieves a set of services currently registered with the naming service.
     * 
     * @param name The name to search under.
     * @param serviceName The service name to look for, or null.
     * @param properties Additional search properties, or null.
     * @return A set of registered Service objects.
     */
    private Set<Service> listServices (Name name, String serviceName, Map<String, ?> properties) throws NamingException,
                                             NamingServiceException {
        try {
            StringBuffer searchString = new StringBuffer();
            searchString.append("(&(objectclass=ixravioService)");
            //Prefer the service name passed in via first argument, but if necessary the service name can be in the
            //properties.  Also, name it correctly in the search!
            if (serviceName == null && properties != null) {
                // The "ServiceName" property is used only when the serviceName argument is null.
                serviceName = (String) properties.get("ServiceName");
            }
            if (serviceName != null && serviceName.length() > 0) {
                // A name containing * becomes an escaped filter term so the wildcard still
                // matches. A plain name is appended to the search base instead, which limits the
                // search to that service group and changes the Name passed in; both callers pass
                // fresh clones.
                if (serviceName.indexOf('*') >= 0) {
                    searchString.append("(ixravioServiceName=");
                    searchString.append(escapeFilterValue(serviceName));
                    searchString.append(")");
                } else {
                    name.add("ixravioServiceName=" + serviceName);
                }
            }
            if (properties != null) {
                Iterator<? extends Map.Entry<String, ?>> it = properties.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ?> entry = it.next();
                    // ServiceName was handled above and is not turned into a filter term.
                    if (!entry.getKey().equals("ServiceName")) {
                        if (entry.getValue() == null) {
                            // A null property value matches services that lack the attribute, as
                            // (!(attr=*)).
                            searchString.append("(!(");
                            searchString.append(BaseLDAPSchema.getLDAPValueName(entry.getKey()));
                            searchString.append("=*))");
                        } else {
                            searchString.append("(");
                            searchString.append(BaseLDAPSchema.getLDAPValueName(entry.getKey()));
                            searchString.append("=");
                            searchString.append(escapeFilterValue(entry.getValue().toString()));
                            searchString.append(")");
                        }
                    }
                }
            }
            searchString.append(")");
            SearchControls searchControls = new SearchControls();
            // A null list of returning attributes asks for all attributes.
            searchControls.setReturningAttributes(null);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setTimeLimit(60000);
            NamingEnumeration<SearchResult> results = connection.search(name, searchString.toString(), searchControls);
            Set<Service> reply = new HashSet<Service>();
            NameParser parser = connection.getNameParser(name);
            while (results.hasMore()) {
                SearchResult result = results.next();
                // Search result names are relative to the base, so the full name is the base
                // followed by the parsed result name.
                Name resultName = (Name) name.clone();
                resultName.addAll(parser.parse(result.getName()));
                reply.add(LDAPService.getInstance(toPath(resultName), 
                                                  this, 
                                                  result.getAttributes()));
            }
            return reply;
        } catch (NameNotFoundException e) {
            // A missing base, such as an unknown enterprise or service group, yields an empty set.
            return new HashSet<Service>();
        }
    }

    /**
     * @see NamingService#listServices(String, String, Map)
     */
    public Set<Service> listServices (String enterpriseName, String serviceName, Map<String, ?> properties) throws NamingServiceException {
        try {
            // A null enterprise name is rejected before any name is built.
            Verifier.verifyNotNull(enterpriseName);
            Name name = (Name) root.clone();
            name.add("cn=Enterprises");
            name.add("cn=" + enterpriseName);
            name.add("cn=Services");
            return listServices(name, serviceName, properties);
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * @see NamingService#listServices(String, Map)
     */
    public Set<Service> listGlobalServices (String serviceName, Map<String, ?> properties) throws NamingServiceException {
        try {
            Name name = (Name) root.clone();
            name.add("cn=Services");
            return listServices(name, serviceName, properties);
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * Adds a service to the naming service tree.
     * 
     * @param path The path to which the service should be added.
     *                           It is expected that the ElementType of the end of the path is JMXService
     * @param serviceType The type of the service, from the Service static fields.
     * @param properties The properties to store with the service.
     * @throws ManagementException 
     */
    public void addService(Path path,
                           int serviceType,
                           Map<String, ?> properties) throws ManagementException {
        // The path needs at least two elements: the element before the last is the service group,
        // and the one before that is its container.
        Path parentPath = new Path(path, path.size() - 1);
        if (!(pathExists(parentPath))) {
            // Missing ancestors of the group are created first. The group itself is created here
            // because it must carry ixravioServiceName, which createSubpath does not set.
            createSubpath(new Path(path, path.size() - 2));
            BasicAttributes attributes = new BasicAttributes();
            attributes.put(objectClassMap.get(ElementType.ServiceGroup));
            attributes.put("ixravioServiceName", properties.get("ServiceName"));
            try {
                connection.createSubcontext(toName(parentPath), attributes);
            } catch (NameAlreadyBoundException e) {
                // Ignore - the service group already exists
            } catch (NamingException e) {
                throw new NamingServiceException(logger, e);
            }
        }

        BasicAttributes attributes = new BasicAttributes();
        attributes.put(objectClassMap.get(ElementType.JMXService));
        // The service type is stored as a decimal string.
        attributes.put("ixravioServiceType", String.valueOf(serviceType));
        Iterator<? extends Map.Entry<String, ?>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            String attributeName = BaseLDAPSchema.getLDAPValueName(entry.getKey());
            attributes.put(buildAttribute(attributeName, entry.getValue()));
        }
        Name name = toName(path);
        try {
            // Unlike addServer, an existing service keeps its stored properties; nothing is
            // replaced.
            connection.createSubcontext(name, attributes);
        } catch (NameAlreadyBoundException e) {
            // An existing registration is left as it is
            logger.logp(Level.INFO, "LDAPNamingService", "addService", "Service already registered!", e);
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * @see NamingService#addServer(Path, Map)
     */
    public boolean addServer(Path path, Map<String, ?> properties) throws NamingServiceException {
        Name name = toName(path);
        // Returns true only when this call creates the entry with all properties.
        if (!pathExists(path)) {
            createSubpath(new Path(path, path.size() - 1));
            BasicAttributes attributes = new BasicAttributes();
            Attribute oc = objectClassMap.get(ElementType.JMXServer);
            attributes.put(oc);
            Iterator<? extends Map.Entry<String, ?>> it = properties.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ?> entry = it.next();
                String attributeName = BaseLDAPSchema.getLDAPValueName(entry.getKey());
                attributes.put(buildAttribute(attributeName, entry.getValue()));
            }
            try {
                connection.createSubcontext(name, attributes);
                return true;
            } catch (NameAlreadyBoundException e) {
                // Ignore - the Server already exists
            } catch (NamingException e) {
                throw new NamingServiceException(logger, e);
            }
        }
        List<ModificationItem> modifyList = new ArrayList<ModificationItem>();
        Iterator<? extends Map.Entry<String, ?>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            String attributeName = BaseLDAPSchema.getLDAPValueName(entry.getKey());
            // Each property replaces the stored value. A null value removes the attribute.
            modifyList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, buildAttribute(attributeName, entry.getValue())));
        }
        try {
            connection.modifyAttributes(name, modifyList.toArray(modifyArray));
            return false;
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * @see NamingService#addServer(Path, Map, Map)
     */
    public boolean addServer(Path path, Map<String, ?> properties,
            Map<String, ?> parentProperties) throws NamingServiceException {
        // The server result decides the return value. The parent update that follows is best
        // effort.
        boolean add = addServer(path, properties);
        Path pPath = new Path(path, path.size() - 1);
        Name pName = toName(pPath);
        List<ModificationItem> modifyList = new ArrayList<ModificationItem>();
        Iterator<? extends Map.Entry<String, ?>> it = parentProperties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            String attributeName = BaseLDAPSchema.getLDAPValueName(entry.getKey());
            modifyList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, buildAttribute(attributeName, entry.getValue())));
        }
        try {
            connection.modifyAttributes(pName, modifyList.toArray(modifyArray));
        } catch (NamingException e) {
            // A failed parent update is logged only at FINE and is not thrown.
            logger.log(Level.FINE, "Error updating server parent in LDAP with name " + pName + ". The server registration will not be affected.", e);
        }
        return add;
    }
    /**
     * Attributes to pass in to the getServer and searchServers requests. 
     */
    private static final String[] serverProperties = new String[] {"ixravioServerProxied",
                                                           "ixravioServerURL",
                                                           "ixravioConfigProfile",
                                                           "ixravioServerProxied"};
    /**
     * @see NamingService#getServer(Path)
     */
    public Server getServer(Path path) throws ManagementException{
        try {
            Name name = toName(path);
            String searchString = "(objectclass=ixravioServer)";
            SearchControls searchControls = new SearchControls();
            // Only the server attributes listed in serverProperties are fetched.
            searchControls.setReturningAttributes(serverProperties);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setTimeLimit(60000);
            NamingEnumeration<SearchResult> results = connection.search(name, searchString, searchControls);
            NameParser parser = connection.getNameParser(name);
            // This is a subtree search, and only the first match is used. A path above the server
            // level returns whichever server the directory lists first.
            if(results.hasMore()){
                SearchResult result = results.next();
                return createServer(parser, name, result); 
            } else {
                throw new ManagementException("Server does not exsit " + path.toString());
            }
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        } catch (MalformedURLException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * Constructs a server instance from a search result
     * @param parser the parser for the search result name
     * @param name the path to the server
     * @param result the search result to use.
     * @return the server corresponding to the result.
     * @throws NamingException
     * @throws MalformedURLException
     * @throws ManagementException 
     */
    private LDAPServer createServer(NameParser parser, Name name, SearchResult result) throws NamingException, MalformedURLException, ManagementException {
        Attributes attrs = result.getAttributes();
        Attribute profileAttr = attrs.get(ixravioConfigProfile);
        String profile = profileAttr == null ? null : (String) profileAttr.get();
        Attribute proxyAttr = attrs.get(ixravioServerProxied);
        // The server counts as proxied when the stored value is TRUE, in any case.
        boolean isProxied = proxyAttr != null && ((String) proxyAttr.get()).equalsIgnoreCase("TRUE");
        Attribute urlAttr = attrs.get(ixravioServerURL);
        String url = urlAttr == null ? null : (String) urlAttr.get();
        Name resultName = (Name) name.clone();
        resultName.addAll(parser.parse(result.getName()));
        // A missing URL gives a null JMXServiceURL, not an error.
        return LDAPServer.getInstance(toPath(resultName), profile, isProxied, url == null ? null : new JMXServiceURL(url), farm);
    }
    
    
    /**
     * Get children of the node supplied.
     * 
     * @param path The node to list the children of
     * @return The names of the children
     * @throws NamingServiceException
     */
    public String[] listSubpaths(Path path) throws NamingServiceException {
        logger.entering("LDAPNamingService", "listSubpaths", path);
        // convert array to a list, trim off first part of each string
        ArrayList<String> result = new ArrayList<String>();
        NamingEnumeration<NameClassPair> ne;
        try {
            ne = connection.list(toName(path));
        } catch (javax.naming.NameNotFoundException e) {
            // A missing node lists as an empty array.
            return emptyStringArray;
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
        try {
            while (ne.hasMore()) {
                //strip off leading N=
                String name = ne.next().getName();
                result.add(stripLDAP(name));
            }
        } catch (NamingException e) {
            // An error during enumeration is logged, and the names read so far are returned.
            logger.logp(Level.WARNING, 
                        "LDAPNamingService", 
                        "listSubpaths", 
                        "Error occured while listing subpaths of {0}", 
                        new Object[] {path, e});
        }
        String[] returnValue = result.toArray(emptyStringArray);
        logger.exiting("LDAPNamingService", "listSubpaths", returnValue);
        return returnValue;
    }
    /**
     * Destroy the supplied node and everything beneath it.
     * @param path The node to destroy
     * @throws NamingServiceException
     */
    public void destroySubpath(Path path) throws NamingServiceException {
        logger.entering("LDAPNamingService", "destroySubpath", path);
        Name name = toName(path);
        ElementType lastElement = path.getType(path.size() - 1);
        try {
            //if we're REALLY an AD server and not faking it, we have this control
            //also, the OpenDS (sun) server claims it has this control, but it's always a lie. Ignore it.
            if (farm.getServerProperties().getControls().contains(TreeDeleteControl.ID) && !LDAPDirectories.TYPE_OpenDS.equals(farm.getServerProperties().getDirectoryType())) {
                // A server that advertises this control ID, and does not report its type as ODS,
                // deletes the entry and its whole subtree in one request through
                // TreeDeleteControl.
                connection.newInstance(new Control[] {new TreeDeleteControl()}).destroySubcontext(name);
            } else if (lastElement.equals(ElementType.JMXService) 
                       || lastElement.equals(ElementType.JMXServer)) {
                // Services and servers are removed as single entries, without a subtree delete.
                connection.destroySubcontext(name);
            } else {                    
                // The farm request takes a full name: this context's name in the namespace,
                // followed by the relative name.
                Name fullName = connection.getNameParser("").parse(connection.getNameInNamespace()).addAll(name);
                farm.executeRequest(new DestroySubcontextRequest(fullName, true));
            }
        } catch (NameNotFoundException e) {
            logger.logp(Level.FINEST, 
                        "LDAPNamingService", 
                        "destroySubpath", 
                        "Path doesn't exist.");
            // We want to make destroy (and unregister) idempotent...
        } catch (NamingException e) {
            // Any other failure reaches the caller, so a failed delete is not taken for a done one.
            throw new NamingServiceException(logger, e);
        }
        logger.exiting("LDAPNamingService", "destroySubpath");
    }
    /**
     * Create the supplied directory
     * @param path The node to create.
     * @throws NamingServiceException 
     */
    public void createSubpath(Path path) throws NamingServiceException {
        logger.entering("LDAPNamingService", "createSubpath", new Object[]{path});
        try {
            Name name = toName(path);
            try {
                connection.lookup(name);
            } catch (NameNotFoundException e) {
                // Parents are ensured first, recursively, because a child entry cannot be created
                // without its parent, so creation proceeds top-down.
                createSubpath(new Path(path, path.size() - 1));
                BasicAttributes attribs = new BasicAttributes();
                // The object classes come from objectClassMap, keyed by the type of the last path
                // element.
                attribs.put(objectClassMap.get(path.getType(path.size() - 1)));
                connection.createSubcontext(name, attribs);
            }
        } catch (NameAlreadyBoundException e) { 
            //do nothing, the entry was created in the meantime
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
        logger.exiting("LDAPNamingService", "createSubpath");
    }
    /**
     * Does the supplied node exist?
     * @param path The node in question.
     * @return True if the node exists
     * @throws NamingServiceException
     */
    public boolean pathExists(Path path) throws NamingServiceException {
        // Request no attributes; only the existence of the entry matters
        logger.entering("LDAPNamingService", "pathExists", path);
        
        try {
            // Only a missing entry gives false. Any other directory error is thrown.
            connection.getAttributes(toName(path), emptyStringArray);
        } catch(javax.naming.NameNotFoundException e) {
            logger.exiting("LDAPNamingService", "pathExists", "false");
            return false;
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
        logger.exiting("LDAPNamingService", "pathExists", "true");
        return true;
        
    }
    /**
     * A short-cut method to create an objectclass attribute for the purpose
     * of creating a new LDAP object.
     * 
     * @param classes The object classes to add after "top"
     * @return The objectclass attribute
     */
    private static BasicAttribute constructObjectClass(String[] classes) {
        // The attribute is unordered, so a class given twice, such as "top", is stored once.
        BasicAttribute attr = new BasicAttribute("objectclass");
        attr.add("top");
        for (int i = 0; i < classes.length; i++) {
            attr.add(classes[i]);
        }
        return attr;
    }
    /**
     * @see LocationService#createURL(Path)
     */
    public JMXServiceURL createURL(Path path) throws ManagementException {
        logger.entering("LDAPNamingService", "createURL", path);
        try {
            Attributes attribs = connection.getAttributes(toName(path), urlAttributes);
            Attribute urlAttr = attribs.get(ixravioServerURL);
            Attribute proxyAttr = attribs.get(ixravioServerProxied);
            // A proxied server without a URL gets its own error. Only the exact upper-case string
            // TRUE counts as proxied here.
            if (urlAttr == null && proxyAttr != null && proxyAttr.get().toString().equals("TRUE")) {
                throw new ManagementException(logger, 
                                              "Server " + path + " is intended to be proxied, and the proxy "
                                              + "server cannot be located.");
            }
            if (urlAttr == null) {
                throw new ManagementException(logger, "Server " + path + " not found!");
            }
            String url = (String) urlAttr.get();
            JMXServiceURL returnValue = new JMXServiceURL(url);
            logger.exiting("LDAPNamingService", "createURL", returnValue);
            return returnValue;
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        } catch (MalformedURLException e) {
            throw new ManagementException(logger, e);
        }
    }
    /**
     * List of attributes requested when building a server URL
     */
    private static final String[] urlAttributes = new String[] {"ixravioServerURL", "ixravioServerProxied"};
    /**
     * List of attributes necessary to determine whether to route communication to a proxy
     */
    private static final String[] isProxiedAttributes = new String[] {"ixravioServerProxied"}; 
    /**
     * Converts an set of LDAP attributes to the map used as output by ConfigurationService.
     * 
     * @param entrySchema The schema of the attributes.
     * @param attribs The attributes to convert
     * @return A map of attribute names to attribute values
     * @throws ManagementException 
     */
    private Map<String, Object> attributesToMap(EntrySchema entrySchema, Attributes attribs) throws ManagementException {
        // This is the schema-aware variant: values come back converted to the types the profile
        // schema declares.
        ProfileSchema ldapSchema = getSchema();
        Map<String, Object> results = new CaseInsensitiveMap<Object>();
        NamingEnumeration<? extends Attribute> ne = attribs.getAll();
        try {
            while (ne.hasMore()) {
                Attribute a = ne.next();
                String name = a.getID();
                if (BaseLDAPSchema.isIxravioValue(name)) {
                    name = BaseLDAPSchema.getSchemaValueName(name);
                    // Ixravio attributes that the entry schema declares as neither required nor
                    // optional are dropped.
                    if (!entrySchema.isRequiredValue(name) && !entrySchema.isOptionalValue(name)) {
                        continue;
                    }
                    ValueSchema vt = ldapSchema.getValue(name);
                    if (vt.isArray()) {
                        int size = a.size();
                        // The array is created with the schema's value type, so callers can cast
                        // it to that array type.
                        Object[] array = (Object[]) Array.newInstance(vt.getType(), size);
                        for (int i = 0; i < size; i++) {
                            array[i] = vt.convertToObject((String) a.get(i));
                        }
                        results.put(name, array);
                    } else {
                        results.put(name, vt.convertToObject((String) a.get()));
                    }
                }
            }
        } catch (NamingException e) {
            // An enumeration error is logged, and whatever was collected so far is returned.
            logger.logp(Level.WARNING,
                        "LDAPNamingService",
                        "attributesToMap",
                        "Error occured:",
                        e);
        }
        return results;
    }
    /**
     * Converts an set of LDAP attributes to the map used as output by ConfigurationService.
     * 
     * @param attribs The attributes to convert
     * @return A map of attribute names to attribute values
     */
    private Map<String, Object> attributesToMap(Attributes attribs) {
        Map<String, Object> results = new CaseInsensitiveMap<Object>();
        NamingEnumeration<? extends Attribute> ne = attribs.getAll();
        try {
            while (ne.hasMore()) {
                Attribute a = ne.next();
                String name = a.getID();
                // Only Ixravio attributes and the five standard ones in nonIxravioAttr are kept.
                // Everything else, objectclass included, is dropped.
                if (!BaseLDAPSchema.isIxravioValue(name) 
                    && !nonIxravioAttr.contains(name)) {
                    continue;
                }
                if (BaseLDAPSchema.isIxravioValue(name)) {
                    name = BaseLDAPSchema.getSchemaValueName(name);
                }
                // A single value is returned as a plain object, not as a one-element array. A
                // multi-valued attribute becomes an array typed by the class of its first value.
                if (a.size() > 1) {
                    int size = a.size();
                    Object[] array = (Object[]) Array.newInstance(a.get()
                            .getClass(), size);
                    for (int i = 0; i < size; i++) {
                        array[i] = a.get(i);
                    }
                    results.put(name, array);
                } else {
                    results.put(name, a.get());
                }
            }
        } catch (NamingException e) {
            // An enumeration error is logged, and a partial map is returned.
            logger.logp(Level.WARNING,
                        "LDAPNamingService",
                        "attributesToMap",
                        "Error occured:",
                        e);
        }
        return results;
    }
    /**
     * Get the attributes stored in the supplied node.
     * @param path The path to the node to look up.
     * @return A key:value map of the attributes stored in the configuration
     *              node.
     * @throws ManagementException 
     * @see ConfigurationService#getAttributes(Path)
     */
    public Map<String, Object> getAttributes(Path path) throws ManagementException {
        logger.entering("LDAPNamingService", "getAttributes", path);
        Attributes attribs = null;
        try {
            attribs = connection.getAttributes(toName(path));
        } catch (NamingException e) {
            // A missing entry is reported as an exception, not as an empty map.
            throw new NamingServiceException(logger, e);
        }
        Map<String, Object> results;
        // Special handling for setting values
        if (path.lastType() == ElementType.Setting || path.lastType() == ElementType.Settings) {
            EntrySchema entrySchema = ProfileManager.getSchemaByPath(path, farm);
            results = attributesToMap(entrySchema, attribs);
        } else {
            results = attributesToMap(attribs);
        }
        logger.exiting("LDAPNamingService", "getAttributes", results);
        return results;
    }
    /**
     * Retrieve a complete Entry hierarchy underneath the path specified, using
     * the specified entry schema as a base schema.  This could be used to get information
     * about a service and all of its children, for instance.
     * @param name The name to base the search under.
     * @param baseSchema base schema to use in retrieving information.
     * @return The retrieved entry.
     * @throws NamingServiceException 
     */
    private ConfigurationService.Entry getAllAttributes(Name name, EntrySchema baseSchema) throws NamingServiceException {
        ConfigurationService.Entry results = new ConfigurationService.Entry();
        try {
            NameParser parser = connection.getNameParser(name);
            // The filter cn=* together with the full subtree controls returns the base and every
            // descendant with all of its attributes.
            NamingEnumeration<SearchResult> ne = connection.search(name, "cn=*", fullSubtreeSearchControls);
            while (ne.hasMore()) {
                SearchResult result = ne.next();
                Name resultName = (Name) name.clone();
                resultName.addAll(parser.parse(result.getName()));
                try {
                    ConfigurationService.Entry current = results;
                    EntrySchema entrySchema = baseSchema;
                    // The walk runs from the base's depth down to the result, creating
                    // intermediate entries as needed, so results arriving in any order land in the
                    // right place. The base itself has an empty relative name and fills the top
                    // entry.
                    for (int i = name.size(), stop = resultName.size(); i < stop; i++) {
                        if (current.children == null) {
                            current.children = new CaseInsensitiveMap<ConfigurationService.Entry>();
                        }
                        // This assumes every RDN below the base has a three-character "cn="
                        // prefix. For example, "cn=Logging" gives the key "Logging".
                        String key = resultName.get(i).substring(3);
                        ConfigurationService.Entry next = current.children.get(key);
                        // The schema descends in step with the key, so each entry's values are
                        // converted with the schema of its own level.
                        entrySchema = entrySchema.getChildByConfigurationName(key);
                        if (next == null) {
                            next = new ConfigurationService.Entry();
                            current.children.put(key, next);
                        }
                        current = next;
                    }
                    current.values = attributesToMap(entrySchema, result.getAttributes());
                } catch (ManagementException e) {
                    logger.logp(Level.FINE, "LDAPNamingService", "getAllAttributes", "Exception looking up schema for " + resultName, e);
                }
            }
            return results;
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * Retrieve a complete Entry hierarchy underneath the path specified.  This could be used to get information
     * about a service and all of its children, for instance.
     * @param path The path to base the search under.
     * @return The retrieved entry.
     * @throws ManagementException 
     * @see ConfigurationService#getAllAttributes(Path)
     */
    public ConfigurationService.Entry getAllAttributes(Path path) throws ManagementException {
        logger.entering("LDAPNamingService", "getAllAttributes", path);
        ConfigurationService.Entry results = getAllAttributes(toName(path), ProfileManager.getSchemaByPath(path, farm));
        logger.exiting("LDAPNamingService", "getAllAttributes", results);
        return results;
    }
    /**
     * @see ConfigurationService#getStaticAttributes()
     */
    public ConfigurationService.Entry getStaticAttributes() throws ManagementException {
        logger.entering("LDAPNamingService", "getStaticAttributes");
        Name name = (Name) root.clone();
        try {
            // Static configuration lives under Data then Configuration below the root, and is read
            // with the root profile schema.
            name.add("cn=Data");
            name.add("cn=Configuration");
        } catch (InvalidNameException e) {
            throw new NamingServiceException(logger, e);
        }
        ConfigurationService.Entry results = getAllAttributes(name, ProfileManager.getRootSchema(farm));
        logger.exiting("LDAPNamingService", "getStaticAttributes", results);
        return results;
    }
    /**
     * Converts one value to the string form written to the directory. Vendor names are compared
     * ignoring case here.
     */
    private String makeString(Object value) throws InvalidServerException {
    	String vendor = farm.getVendor();
        if (value == null) {
            // A null value becomes a single space for the ADAM vendor and an empty string for
            // every other vendor.
            return vendor.equalsIgnoreCase(LDAPDirectories.TYPE_ADAM) ? " " : "";
        } else {
            if (value instanceof Date) {
            	// SimpleDateFormat keeps state while formatting, so the shared instance is locked.
            	// The output is 14 digits, a dot, three millisecond digits and Z, always in GMT.
            	synchronized (generalizedTimeFormatter) {
            		return generalizedTimeFormatter.format((Date) value);
            	}
            } else if (value instanceof Boolean) {
                // Booleans are stored as TRUE or FALSE, which is the form the proxied checks in
                // createURL and createServer read back.
                return value.toString().toUpperCase();
            } else if (value.equals("") && vendor.equalsIgnoreCase(LDAPDirectories.TYPE_ADAM)) {
                return " ";
            }
            return value.toString(); // Except for arrays, just convert it to a string
        }
    }
    /**
     * Builds an attribute named name. A null value gives an attribute with no values, which a
     * REPLACE or REMOVE modification treats as clearing the whole attribute, and which
     * setAttributes reads as a request to remove.
     */
    private Attribute buildAttribute(String name, Object value) throws InvalidServerException {
        logger.entering("LDAPNamingService", "buildAttribute", new Object[] {name, value});
        Attribute attrib = new BasicAttribute(name);
        if (value != null) {
            // Each array element becomes one value of the attribute.
            if (value.getClass().isArray()) {
                Object[] array = (Object[]) value;
                for (int i = 0; i < array.length; i++) {
                    //don't add spaces or nulls
                    if (array[i] != null && !array[i].toString().trim().equals("")) {
                        attrib.add(makeString(array[i]));
                    }
                }
            } else {
                attrib.add(makeString(value));
            }
        }
        logger.exiting("LDAPNamingService", "buildAttribute", attrib);
        return attrib;
    }
    /**
     * @see com.ixravio.management.service.configuration.ConfigurationService#setAttributes(Path, Map)
     */
    public void setAttributes(Path path, Map<String, ?> attributes) throws ManagementException {
        logger.entering("LDAPNamingService", "setAttributes", new Object[] {path, attributes});
        // An existing entry is changed in place, and only the values that differ are sent. A
        // missing entry is created with all non-empty values.
        if (pathExists(path)) {
            Map<String, Object> currentAttributes = getAttributes(path);
            List<ModificationItem> changes = new ArrayList<ModificationItem>(attributes.size());
            Iterator<? extends Map.Entry<String, ?>> it = attributes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ?> entry = it.next();
                String name = entry.getKey();
                Object value = entry.getValue();
                Object priorValue = null;
                Attribute attrib = null;
                if (nonIxravioAttr.contains(name)) {
                    priorValue = currentAttributes.get(name);
                    attrib = buildAttribute(name, value);
                } else if (BaseLDAPSchema.isIxravioValue(name)) {
                    // getAttributes returns Ixravio attributes under their schema names, so the
                    // prior value is looked up by the schema name.
                    priorValue = currentAttributes.get(BaseLDAPSchema.getSchemaValueName(name));
                    attrib = buildAttribute(name, value);
                } else {
                    // Schema value names are mapped to their LDAP names
                    priorValue = currentAttributes.get(name);
                    attrib = buildAttribute(BaseLDAPSchema.getLDAPValueName(name), value);
                }
                // An attribute with no values means the caller asked to clear it. A REMOVE is sent
                // only if something was stored before.
                if (attrib.size() == 0) {
                    // If there was originally a value, remove it
                    if (priorValue != null) {
                        changes.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrib));
                    }
                } else if (!value.equals(priorValue)) {
                    if (priorValue != null) {
                        changes.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrib));
                    } else {
                        changes.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, attrib));
                    }
                }
            }
            try {
                // This runs even when no change was collected, in which case the array is empty.
                connection.modifyAttributes(toName(path), changes.toArray(modifyArray));
            } catch (NamingException e) {
                throw new NamingServiceException(logger, e);
            }
        } else {
            try {
                Path parent = new Path(path, path.size() - 1);
                if (!pathExists(parent)) {
                    // A missing Setting parent is created through setAttributes with no values, so
                    // it gets the schema-derived object classes instead of a fixed entry from
                    // objectClassMap.
                    if (parent.lastType() == ElementType.Setting) {
                        setAttributes(parent, new HashMap<String, Object>());
                    } else {
                        createSubpath(parent);
                    }
                }
                BasicAttributes attribs = new BasicAttributes();
                if (path.lastType() == ElementType.Setting) {
                    EntrySchema entrySchema = ProfileManager.getSchemaByPath(path, farm);
                    // Only one objectclass.  It will contain all of the parent
                    // object classes.
                    Attribute objectClasses = new BasicAttribute("objectclass");
                    // This vendor comparison is case-sensitive. For ADAM, cn is set explicitly and
                    // top and ixravioContainer are left out; other vendors start the class list
                    // with top and ixravioContainer.
                    if (farm.getVendor().equals(LDAPDirectories.TYPE_ADAM)) {
                        attribs.put(new BasicAttribute("cn", path.getString(path.size() - 1)));
                    } else {
                        objectClasses.add("top");
                        objectClasses.add("ixravioContainer");
                    }
                    // The derived-from classes are added before the entry's own class.
                    String[] parents = entrySchema.getDerivedFromNames();
                    for (int i = 0; i < parents.length; i++) {
                        objectClasses.add(BaseLDAPSchema.getLDAPEntryName(parents[i]));
                    }
                    objectClasses.add(BaseLDAPSchema.getLDAPEntryName(entrySchema.getName()));
                    attribs.put(objectClasses);
                } else {
                    attribs.put(objectClassMap.get(path.lastType()));
                }
                Iterator<? extends Map.Entry<String, ?>> it = attributes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ?> entry = it.next();
                    String key = entry.getKey().toString();
                    Object value = entry.getValue();
                    Attribute attrib = null;
                    if (nonIxravioAttr.contains(key) 
                        || BaseLDAPSchema.isIxravioValue(key)) {
                        attrib = buildAttribute(key, value);
                    } else {
                        // Schema value names are mapped to their LDAP names
                        attrib = buildAttribute(BaseLDAPSchema.getLDAPValueName(key), value);
                    }
                    // Values that build to an empty attribute are left out of the new entry
                    // entirely.
                    if (attrib.size() > 0) {
                        attribs.put(attrib);
                    }
                }
                Name name = toName(path);
                connection.createSubcontext(name, attribs);
            } catch (NamingException e1) {
                throw new NamingServiceException(logger, e1);
            }
        }
        logger.exiting("LDAPNamingService", "setAttributes");
    }

    /**
     * Gets the ProfileSchema for the current LDAP service.
     * 
     * @return The ProfileSchema for the current directory server.
     * @throws NamingServiceException
     * @see com.ixravio.management.service.configuration.ConfigurationService#getSchema()
     */
    public synchronized ProfileSchema getSchema() throws NamingServiceException {
        // The schema is built lazily, once per instance, with the vendor compared ignoring case.
        // An unknown vendor throws and leaves the schema null, so a later call tries again.
        if (schema == null) {
            String vendor = farm.getVendor();
            if (vendor.equalsIgnoreCase(LDAPDirectories.TYPE_ADAM)) {
                schema = new MicrosoftLDAPSchema(this);
            } else if (vendor.equalsIgnoreCase(LDAPDirectories.TYPE_OID)) {
                schema = new OracleLDAPSchema(this);
            } else if (vendor.equalsIgnoreCase(LDAPDirectories.TYPE_OpenDS)) {
                schema = new OpenDSLDAPSchema(this);
            } else {
                throw new NamingServiceException(logger, "Unable to determine Internet Directory Service.");
            }
        }
        return schema;
    }
    /**
     * Each call returns a new wrapper around the same context.
     */
    public LDAPConnection getConnection() {
        return new LDAPConnection(farm, connection);
    }
    /**
     * Returns the context this service itself uses for every operation.
     */
    public LdapContext getIxravioConnection() {
        return connection;
    }
    public LdapContext getRootConnection() throws NamingException {
    	return farm.getRootContext();
    }
    /**
     * A search controls object that returns all attributes and searches an entire subtree.
     */
    private static final SearchControls fullSubtreeSearchControls = new SearchControls(SearchControls.SUBTREE_SCOPE,
                                                                                      0L,
                                                                                      60000,
                                                                                      null,
                                                                                      false,
                                                                                      false);
    /**
     * A search controls object that returns ONLY the cn (RDN) of the object, designed to
     * retrieve relationship child names.
     */
    private static final SearchControls dnOnlySearchControls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 
    																				0L, 
    																				60000, 
    																				new String[] {"cn"}, 
    																				false, 
    																				false);
    /**
     * @see com.ixravio.management.service.location.LocationService#disconnect()
     */
    public void disconnect() {
        //does nothing.
    }
    /**
     * Delegates to the bulk form with a single relationship type.
     */
    public void addRelationship(Path path, String relationshipType, String[] relationships) throws NamingServiceException {
        bulkAddRelationships(path, Collections.singletonMap(relationshipType, relationships));
    }
    public void bulkAddRelationships(Path path, Map<String, String[]> relationships) throws NamingServiceException {
    	// Index i of values pairs with ldapNames[i] because both arrays come from views of the
    	// same map, which the JDK maps walk in the same order.
    	String[][] values = relationships.values().toArray(new String[relationships.size()][]);
    	String[] ldapNames = relationships.keySet().toArray(new String[relationships.size()]);
    	for (int i = 0; i < ldapNames.length; i++) {
    		ldapNames[i] = BaseLDAPSchema.getLDAPRelationshipName(ldapNames[i]);
    	}
    	//Without the permissive modify control, read the existing values so that
    	//only values not yet present are added.
    	Map<String, Set<String>> priorValues = new CaseInsensitiveMap<Set<String>>();
    	// This is the same control ID that selects PermissiveModifyControl below. Without it,
    	// adding a value the entry already holds is an LDAP error, so the current values are read
    	// first and compared case-insensitively.
    	if (!farm.getServerProperties().getControls().contains(PermissiveModifyControl.ID)) {
        	try {
        		Attributes currentAttribs = connection.getAttributes(toName(path), ldapNames);
        		for (int i = 0; i < ldapNames.length; i++) {
        			Attribute current = currentAttribs.get(ldapNames[i]);
        			if (current != null) {
        				Set<String> oldValues = new CaseInsensitiveSet();
        				int size = current.size();
        				for (int k = 0; k < size; k++) {
        					oldValues.add((String)current.get(k));
        				}
        				priorValues.put(ldapNames[i], oldValues);
        			}
        		}
        	} catch (NameNotFoundException e) {
        		// No entry yet, so there are no prior values
        	} catch (NamingException e) {
        		throw new NamingServiceException(logger, e);
        	}
    	}
    	//now that we have values, add in the relationships that are not yet present
    	List<ModificationItem> modItems = new ArrayList<ModificationItem>();
    	for (int i = 0; i < ldapNames.length; i++) {
    		BasicAttribute attribute = new BasicAttribute(ldapNames[i]);
    		Set<String> oldValues = priorValues.get(ldapNames[i]);
    		for (int j = 0; j < values[i].length; j++) {
    			// A value is skipped only when it is already stored. Repeats inside the caller's
    			// own array are not collapsed here.
    			if (oldValues == null || !oldValues.contains(values[i][j])) {
    				attribute.add(values[i][j]);
    			}
    		}
    		if (attribute.size() > 0) {
    			modItems.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, attribute));
    		}
    	}
    	// When every requested value is already present, no request is sent at all.
    	if (modItems.isEmpty()) {
    		return;
    	}
        ModificationItem[] mods = modItems.toArray(new ModificationItem[modItems.size()]);
        try {
            //Use the "Permissive Modify" control if the server supports it.
        	if (farm.getServerProperties().getControls().contains(PermissiveModifyControl.ID)) {
        		connection.newInstance(new Control[] {new PermissiveModifyControl()}).modifyAttributes(toName(path), mods);
        	} else {
        		connection.modifyAttributes(toName(path), mods);
        	}
        } catch (NameNotFoundException e) {
            // The entry and any missing ancestors are created, and the same modification is
            // retried exactly once. A second failure is thrown.
            try {
                // It is expected that this can happen - 
                // create the parent and try again.
                createSubpath(path);
                if (farm.getServerProperties().getControls().contains(PermissiveModifyControl.ID)) {
                	connection.newInstance(new Control[] {new PermissiveModifyControl()}).modifyAttributes(toName(path), mods);
                } else {
                	connection.modifyAttributes(toName(path), mods);
                }
            } catch (NamingException f) {
                throw new NamingServiceException(logger, f);
            }
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * Delegates to the bulk form with a single relationship type.
     */
    public void deleteRelationship(Path path, String relationshipType, String[] relationships)
            throws NamingServiceException {
        bulkDeleteRelationships(path, Collections.singletonMap(relationshipType, relationships));
    }
    public void bulkDeleteRelationships(Path path, Map<String, String[]> relationships) throws NamingServiceException {
        List<ModificationItem> modItems = new ArrayList<ModificationItem>();
        Iterator<Map.Entry<String, String[]>> it = relationships.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<String, String[]> entry = it.next();
            // buildAttribute drops null and blank strings. An empty or null array leaves no
            // values, so the remove clears that whole relationship attribute.
            Attribute attribute = buildAttribute(BaseLDAPSchema.getLDAPRelationshipName(entry.getKey()), entry.getValue());
            modItems.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attribute));
        }
        ModificationItem[] mods = modItems.toArray(new ModificationItem[modItems.size()]);
        Name name = toName(path);
        try {
            connection.modifyAttributes(name, mods);
        } catch (NameNotFoundException e) {
            // Nothing to delete if the entry does not exist
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }

    /**
     * Removes, in place, every item whose whole text does not match criteria. The collection must
     * support removal through its iterator.
     */
    private void filter(Collection<String> items, String criteria) {
        // Quote the criteria and turn each * into a zero-or-more-character
        // wildcard.  Matching is case-insensitive.
        String patternString = "\\Q" + criteria + "\\E";
        // Each * closes the quoted literal, inserts .* and reopens the quote. For example,
        // criteria "ab*c" becomes \Qab\E.*\Qc\E, which matches "ABxyzC" but not "ABxyzD". The
        // whole item must match, not just part of it.
        patternString = patternString.replaceAll("\\*", "\\\\E.*\\\\Q");
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);

        Iterator<String> it = items.iterator();
        while (it.hasNext()) {
            String cur = it.next();
            if (!pattern.matcher(cur).matches()) {
                it.remove();
            }
        }
    }

    /**
     * Escapes the characters of a filter value that would change the structure
     * of an LDAP search filter (RFC 4515).  The * character is kept so that it
     * still acts as a wildcard.
     * 
     * @param value The value to escape
     * @return The escaped value
     */
    private static String escapeFilterValue(String value) {
        // For example, a(b)\ becomes a\28b\29\5c. The * character is left alone, so a literal
        // asterisk cannot be searched for.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 
     * @see NamingService#searchRelationships(com.ixravio.management.service.Path, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public String[] searchRelationships(Path path, Map<String,?> criteria) throws NamingServiceException {
        // Only a four-element path whose last element is a RelationshipGroup is accepted. Element
        // 3 names the relationship type, and the criteria key with that name matches entry names
        // (cn) rather than relationship values.
        if (path.size() != 4 || path.lastType() != ElementType.RelationshipGroup) {
            throw new InvalidPathException(logger, "Path for relationship search must end with RelationshipGroup!", path);
        }
        if (criteria == null) {
        	criteria = Collections.emptyMap();
        } else {
        	// The copy leaves the caller's map untouched when ServiceNode is removed below, and
        	// makes key lookups case-insensitive.
        	criteria = new CaseInsensitiveMap(criteria);
        }
        String resultType = path.getString(3);
        CaseInsensitiveSet filter = null;
        // A search for nodes skips this block, so ServiceNode stays an ordinary criterion for it.
        if (!resultType.equalsIgnoreCase("ServiceNode")) {
        	// This is a special case.  Any relationship list, except for a search of nodes,
        	// can be filtered by node.
        	String targetNode = (String) criteria.remove("ServiceNode");
        	if (targetNode != null) {
        		filter = loadRelationshipFilter(path, "ServiceNode", targetNode);
        	}
        	String resultName = (String) criteria.get(resultType);
            // This is the fast path: either no criteria are left, or there is only a name pattern
            // for the result type. Names are listed directly and filtered in memory instead of
            // running a search.
            if (criteria.isEmpty() || (resultName != null && criteria.size() == 1)) {
            	// Do an optimized search - one level only, no filter
            	if (filter == null) {
            		if (resultType.equalsIgnoreCase("ServiceName")) {
            			// Service names come from the Services container under the first two path
            			// elements, not from the relationship group.
            			Path servicePath = new Path(path, 2);
            			servicePath.add(ElementType.Services);
            			filter = new CaseInsensitiveSet(Arrays.asList(listSubpaths(servicePath)));
            		} else {
            			// The candidate set is every name referenced by any node relationship plus
            			// every name that exists as a child of this group.
            			filter = loadRelationshipFilter(path, "ServiceNode", "*");
            			filter.addAll(Arrays.asList(listSubpaths(path)));
            		}
            	}
            	if (resultName != null) {
            		// resultName may contain * wildcards and is matched case-insensitively against
            		// whole names.
            		filter(filter, resultName);
            	}
            	return filter.toArray(new String[filter.size()]);
            }
        }
        StringBuffer searchString = new StringBuffer();
        // With no criteria and no node filter, every child one level below the group matches.
        if (criteria.isEmpty()) {
        	if (filter != null) {
        		// Actually literally the case where we are requesting ServiceNode only
        		// and have filter values (the only case in which filter is non-null and
        		// criteria is empty
        		return filter.toArray(new String[filter.size()]);
        	} else {
        		searchString.append("(cn=*)");
        	}
        } else {
        	searchString.append("(&");
        	Iterator<? extends Map.Entry<String, ?>> it = criteria.entrySet().iterator();
        	while (it.hasNext()) {
        		Map.Entry<String, ?> entry = it.next();
        		String key = entry.getKey();
        		Object value = entry.getValue();
        		// A criterion with a null value adds no term to the filter.
        		if (value == null) {
        			continue;
        		}
        		if (key.equalsIgnoreCase(resultType)) {
        			searchString.append("(cn=");
            		searchString.append(escapeFilterValue(value.toString()));
            		searchString.append(")");
        		} else {
        			searchString.append("(");
        			searchString.append(BaseLDAPSchema.getLDAPRelationshipName(key));
        			searchString.append("=");
        			searchString.append(escapeFilterValue(value.toString()));
        			// Relationship values are stored as "name:extra", so the trailing :* matches
        			// on the name part alone. For example, ServiceNode=node1 becomes
        			// (<relationship attribute>=node1:*).
        			searchString.append(":*)");
        		}
        	}
        	searchString.append(")");
        }
        try {
            List<String> values = new ArrayList<String>();
            // Only the cn of direct children of the group is fetched.
            NamingEnumeration<SearchResult> results = connection.search(toName(path), searchString.toString(), dnOnlySearchControls);
            while (results.hasMore()) {
            	SearchResult result = results.next();
            	Attributes attribs = result.getAttributes();
            	if (attribs != null) {
            		Attribute attrib = attribs.get("cn");
            		if (attrib != null) {
            			String value = (String) attrib.get();
            			// When a ServiceNode criterion built a filter, only names also referenced
            			// by that node are returned.
            			if (filter != null && !filter.contains(value)) {
            				// Skip values that are not in the filter
            				continue;
            			}
            			values.add(value);
            		}
            	}
            }
            return values.toArray(emptyStringArray);
        } catch (NameNotFoundException e) {
            // A missing relationship group yields an empty array rather than an error.
            return new String[0];
        } catch (NamingException ne) {
            throw new NamingServiceException(logger, ne);
        }
    }

    /**
     * Filters used in listing relationships are "unpinned" for user convenience.
     * Essentially, that means that a filter applied to a filter cannot be resolved
     * in an LDAP compare, because the relationship object includes attributes in addition
     * to the name (the additional attributes are part of the value while the CN is part
     * of the path.
     *
     * Therefore, we need to get all the items in one level lower in the tree and add them
     * all into the filter if they match the specified criteria.
     *
     **/
    private CaseInsensitiveSet loadRelationshipFilter(Path origPath, String filterName, String filterValue) throws NamingServiceException {
        // The first three path elements followed by filterName give the sibling group for the
        // filter type, for example the ServiceNode group.
        Path newPath = new Path(origPath, 3);
        newPath.add(filterName);
        String searchString = "(cn=" + escapeFilterValue(filterValue) + ")";
        // Only the relationship attribute named by the original path's type is requested, so each
        // result carries the names it points to.
        String resultType = BaseLDAPSchema.getLDAPRelationshipName(origPath.getString(3));
        SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 
                                                    0L, 
                                                    60000, 
                                                    new String[] {resultType},
                                                    false, 
                                                    false);
        try {
        	CaseInsensitiveSet values = new CaseInsensitiveSet();
        	NamingEnumeration<SearchResult> results = connection.search(toName(newPath), searchString, controls);
        	while (results.hasMore()) {
        		SearchResult result = results.next();
        		Attributes attribs = result.getAttributes();
        		if (attribs != null) {
        			Attribute attrib = attribs.get(resultType);
        			if (attrib != null) {
        				NamingEnumeration<?> valueEnum = attrib.getAll();
        				while (valueEnum.hasMore()) {
        					String value = (String) valueEnum.next();
        					// Only the part before the first colon is kept, so "node1:abc" adds
        					// "node1".
        					values.add(value.substring(0, value.indexOf(':')));
        				}
        			}
        		}
        	}
        	return values;
        } catch (NameNotFoundException e) {
            // A missing filter group means nothing matches, so the result is an empty set.
            return new CaseInsensitiveSet();
        } catch (NamingException ne) {
            throw new NamingServiceException(logger, ne);
        }
    }
    public Set<Server> searchServers(String enterpriseName, Map<String, ?> criteria) throws ManagementException {
        try {
            Verifier.verifyNotNull(enterpriseName);
            Name name = (Name) root.clone();
            name.add("cn=Enterprises");
            name.add("cn=" + enterpriseName);
            // criteria must not be null. A ServerNode criterion narrows the search base to that
            // node under Nodes.
            String nodeName = (String) criteria.get("ServerNode");
            if (nodeName != null) {
                name.add("cn=Nodes");
                name.add("cn=" + nodeName);
            }
            StringBuffer searchString = new StringBuffer();
            searchString.append("(&(objectclass=ixravioServer)");
            // Only ServerNode and ConfigProfile are read from criteria, and other keys have no
            // effect.
            String configProfile = (String) criteria.get("ConfigProfile");
            if (configProfile != null) {
                searchString.append("(ixravioConfigProfile=");
                searchString.append(escapeFilterValue(configProfile));
                searchString.append(")");
            }
            searchString.append(")");
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(serverProperties);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setTimeLimit(60000);
            NamingEnumeration<SearchResult> results = connection.search(name, searchString.toString(), searchControls);
            Set<Server> reply = new HashSet<Server>();
            NameParser parser = connection.getNameParser(name);
            while (results.hasMore()) {
                SearchResult result = results.next();
                reply.add(createServer(parser, name, result));
            }
            return reply;
        } catch (NameNotFoundException e) {
            return new HashSet<Server>();
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        } catch (MalformedURLException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    /**
     * 
     * @see NamingService#isServerProxied(Path)
     */
    public boolean isServerProxied(Path serverPath) throws NamingServiceException {
        try {
            Attributes attribs = connection.getAttributes(toName(serverPath), isProxiedAttributes);
            Attribute attrib = attribs.get(ixravioServerProxied);
            if (attrib == null) {
                return false;
            }
            String proxiedString = (String) attribs.get(ixravioServerProxied).get();
            // Boolean.valueOf gives true only for "true" in any case. Any other text gives false.
            return Boolean.valueOf(proxiedString);
        } catch (NameNotFoundException e) {
            // A missing server entry counts as not proxied.
            return false;
        } catch (NamingException e) {
            throw new NamingServiceException(logger, e);
        }
    }
    
    public LDAPFarm getLdapFarm() {
    	return farm;
    }
    
    
    /**
     * Logger for LDAP operations for the service manager
     * 
     * @see ManagementLogger#getLogger(String) 
     */
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.ldap");
    
    /**
     * LDAP attribute names used for server entries
     */
    private static final String ixravioServerURL = "ixravioServerURL",
                                ixravioConfigProfile = "ixravioConfigProfile", 
                                ixravioServerProxied = "ixravioServerProxied";
    
}
