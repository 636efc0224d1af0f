/*
 * Defines a fixed directed graph of path element types that grows out of a single Root, where each
 * type records which types may come directly before and after it. Each public constant is a node.
 * The private constructor links both ends of every edge as the constant is created, and the static
 * block then adds two self-loops. getSuccessors and hasPredecessor expose the edges, and
 * valueExpected exposes a per-type flag. Names repeat across the graph, so types are told apart by
 * object identity, not by name.
 */
package com.ixravio.management.service;

import java.util.Collection;
import java.util.LinkedList;

/**
 * This class represents an element type lookup.
 */
public final class ElementType 
{
	/**
	 * Not unique: "[enterprise]" is shared by Enterprise, EnterpriseProfile,
	 * GuardianProfileEnterprise, ServerGroupsEnterprise, MessageLogFilterEnterprise and
	 * NotesEnterprise, so a name alone cannot identify a type.
	 */
	private final String name;
	/**
	 * Types that may follow this one, in declaration order; later constructors append to it, so it
	 * keeps growing until class initialization ends.
	 */
	private final Collection<ElementType> successors;
	private final Collection<ElementType> predecessors;
	/**
	 * Set per constant; it is true for every bracketed name and also for GuardianProfile, and
	 * false for the other fixed group names.
	 */
	private final boolean hasValue;
	
	/**
	 * The only type built with an empty chain, so it is the single type without predecessors; once
	 * initialized its successors are, in order, Enterprises, Services, Configuration,
	 * GuardianConfiguration, Measurement, MeasurementConfiguration, Security, ServerGroups,
	 * Deployment, MessageLogFilter, Notes and Data.
	 */
	public static final ElementType Root = new ElementType("Root", new ElementType[0], false);
	/**
	 * A constant can only name constants declared above it as predecessors, because the
	 * constructor updates their successor lists while the class initializes in declaration order.
	 * This run forms the chain Root, Enterprises, [enterprise], Nodes, [node], [server].
	 */
	public static final ElementType Enterprises = new ElementType("Enterprises", new ElementType[]{Root}, false);
	public static final ElementType Enterprise = new ElementType("[enterprise]", new ElementType[]{Enterprises}, true);
	public static final ElementType Nodes = new ElementType("Nodes", new ElementType[]{Enterprise}, false);
	public static final ElementType Node = new ElementType("[node]", new ElementType[]{Nodes}, true);
	public static final ElementType JMXServer = new ElementType("[server]", new ElementType[]{Node}, true);
	/**
	 * Two predecessors: Services may sit directly under Root or under an enterprise, and the
	 * constructor appends it to both successor lists, Enterprise first.
	 */
	public static final ElementType Services = new ElementType("Services", new ElementType[]{Enterprise, Root}, false);
	/**
	 * Agent and relationship branches under an enterprise, each a fixed group name followed by one
	 * or two value levels.
	 */
	public static final ElementType MillenniumAgents = new ElementType("Millennium Agents", new ElementType[]{Enterprise}, false);
	public static final ElementType AgentDomain = new ElementType("[domain]", new ElementType[]{MillenniumAgents}, true);
	public static final ElementType MillenniumAgent = new ElementType("[agent-id]", new ElementType[]{AgentDomain}, true);
	public static final ElementType ServiceGroup = new ElementType("[service]", new ElementType[]{Services}, true);
	public static final ElementType JMXService = new ElementType("[service-uid]", new ElementType[]{ServiceGroup}, true);
	public static final ElementType RelationshipGroups = new ElementType("Relationships", new ElementType[]{Enterprise}, false);
	public static final ElementType RelationshipGroup  = new ElementType("[relationship-type]", new ElementType[]{RelationshipGroups}, true);
	public static final ElementType Relationships  = new ElementType("[relationship]", new ElementType[]{RelationshipGroup}, true);
	/**
	 * Configuration and GuardianConfiguration both hang off Root; EnterpriseProfile reuses the
	 * "[enterprise]" name but is a separate node under Configuration.
	 */
	public static final ElementType Configuration = new ElementType("Configuration", new ElementType[]{Root}, false);
	public static final ElementType GuardianConfiguration = new ElementType("GuardianConfiguration", new ElementType[]{Root}, false);
	public static final ElementType EnterpriseProfile = new ElementType("[enterprise]", new ElementType[]{Configuration}, true);
	
	/**
	 * Guardian profiles: a fixed group, then the profile value, under which enterprises, activity
	 * configurations with overrides, and health settings branch.
	 */
	public static final ElementType GuardianProfileGroup = new ElementType("GuardianProfiles", new ElementType[]{GuardianConfiguration}, false);
	public static final ElementType GuardianProfile = new ElementType("GuardianProfile", new ElementType[]{GuardianProfileGroup}, true);
	public static final ElementType GuardianProfileEnterpriseGroup = new ElementType("Enterprises", new ElementType[]{GuardianProfile}, false);
	public static final ElementType GuardianProfileEnterprise = new ElementType("[enterprise]", new ElementType[]{GuardianProfileEnterpriseGroup}, true);
	public static final ElementType GuardianProfileActivityConfigGroup = new ElementType("ActivityConfigGroup", new ElementType[]{GuardianProfile}, false);
	public static final ElementType GuardianProfileActivityConfig = new ElementType("[activity]", new ElementType[]{GuardianProfileActivityConfigGroup}, true);
	public static final ElementType GuardianActivityOverride = new ElementType("[override]", new ElementType[]{GuardianProfileActivityConfig}, true);

	/**
	 * Guardian settings sit beside profiles under GuardianConfiguration; Setting further down also
	 * accepts GuardianSettings as a predecessor.
	 */
	public static final ElementType GuardianSettings = new ElementType("GuardianSettings", new ElementType[]{GuardianConfiguration}, false);
	public static final ElementType GuardianDataStoresGroup = new ElementType("DataStores", new ElementType[]{GuardianSettings}, false);
	public static final ElementType GuardianProfileDataStore = new ElementType("[datastore]", new ElementType[]{GuardianDataStoresGroup}, true);

	/**
	 * GuardianHealthHandler skips the group level and follows GuardianProfile directly, while
	 * GuardianHealthPlugin needs GuardianHealthConfigGroup in between.
	 */
	public static final ElementType GuardianHealthConfigGroup = new ElementType("GuardianHealthConfigGroup", new ElementType[]{GuardianProfile}, false);
	public static final ElementType GuardianHealthPlugin = new ElementType("[plugin]", new ElementType[]{GuardianHealthConfigGroup}, true);
	public static final ElementType GuardianHealthHandler = new ElementType("[handler]", new ElementType[]{GuardianProfile}, true);
	/**
	 * Settings may follow a profile, an enterprise profile or Configuration itself. With the
	 * self-loops added in the static block, both Configuration/.Settings/[setting] and
	 * Configuration/[enterprise]/[profile]/[profile]/.Settings/[setting] follow edges of the
	 * graph.
	 */
	public static final ElementType Profile = new ElementType("[profile]", new ElementType[]{EnterpriseProfile}, true);
	public static final ElementType Settings = new ElementType(".Settings", new ElementType[]{Profile, EnterpriseProfile, Configuration}, false);
	public static final ElementType Setting = new ElementType("[setting]", new ElementType[]{Settings, GuardianSettings}, true);
	/**
	 * Measurement data and measurement configuration are separate branches off Root; definitions
	 * nest versions, and each measurement profile holds outlier policies and filter groups.
	 */
	public static final ElementType Measurement = new ElementType("Measurement", new ElementType[]{Root}, false);
	public static final ElementType MeasurementServer = new ElementType("[server-id]", new ElementType[]{Measurement}, true);
	public static final ElementType MeasurementConfiguration = new ElementType("MeasurementConfiguration", new ElementType[]{Root}, false);
	public static final ElementType MeasurementDefinitions = new ElementType("Definitions", new ElementType[]{MeasurementConfiguration}, false);
	public static final ElementType MeasurementDefinition = new ElementType("[definition]", new ElementType[]{MeasurementDefinitions}, true);
	public static final ElementType MeasurementVersion = new ElementType("[version]", new ElementType[]{MeasurementDefinition}, true);
	public static final ElementType MeasurementProfiles = new ElementType("Profiles", new ElementType[]{MeasurementConfiguration}, false);
	public static final ElementType MeasurementProfile = new ElementType("[profile]", new ElementType[]{MeasurementProfiles}, true);
	public static final ElementType OutlierPolicies = new ElementType("OutlierPolicies", new ElementType[]{MeasurementProfile}, false);
	public static final ElementType OutlierPolicy = new ElementType("[policy]", new ElementType[]{OutlierPolicies}, true);
	public static final ElementType FilterGroups = new ElementType("FilterGroups", new ElementType[]{MeasurementProfile}, false);
	public static final ElementType FilterGroup = new ElementType("[filtergroup]", new ElementType[]{FilterGroups}, true);
	/**
	 * Security branch: users with entries, roles with role permissions, enterprise groups and
	 * permissions, each behind a fixed group name.
	 */
	public static final ElementType Security = new ElementType("Security", new ElementType[]{Root}, false);
	public static final ElementType Users = new ElementType("Users", new ElementType[]{Security}, false);
	public static final ElementType User = new ElementType("[user]", new ElementType[]{Users}, true);
	public static final ElementType Roles = new ElementType("Roles", new ElementType[]{Security}, false);
	public static final ElementType Role = new ElementType("[role]", new ElementType[]{Roles}, true);
	public static final ElementType RolePermissions = new ElementType("[rolePermissions]", new ElementType[]{Role}, true);
	public static final ElementType EnterpriseGroups = new ElementType("EnterpriseGroups", new ElementType[]{Security}, false);
	public static final ElementType EnterpriseGroup = new ElementType("[enterpriseGroup]", new ElementType[]{EnterpriseGroups}, true);
	public static final ElementType Permissions = new ElementType("Permissions", new ElementType[]{Security}, false);
	public static final ElementType Permission = new ElementType("[permission]", new ElementType[]{Permissions}, true);
	public static final ElementType UserEntry = new ElementType("[userEntry]", new ElementType[]{User}, true);
	/**
	 * Server groups run Root, ServerGroups, Enterprises, [enterprise], Domains, [domain], Groups,
	 * [serverGroup], [groupEntry], alternating fixed names and values.
	 */
	public static final ElementType ServerGroups = new ElementType("ServerGroups", new ElementType[]{Root}, false);
	public static final ElementType ServerGroupsEnterprises = new ElementType("Enterprises", new ElementType[]{ServerGroups}, false);
	public static final ElementType ServerGroupsEnterprise = new ElementType("[enterprise]", new ElementType[]{ServerGroupsEnterprises}, true);
	public static final ElementType ServerGroupsDomains = new ElementType("Domains", new ElementType[]{ServerGroupsEnterprise}, false);
	public static final ElementType ServerGroupsDomain = new ElementType("[domain]", new ElementType[]{ServerGroupsDomains}, true);
	public static final ElementType ServerGroupsGroups = new ElementType("Groups", new ElementType[]{ServerGroupsDomain}, false);
	public static final ElementType ServerGroup = new ElementType("[serverGroup]", new ElementType[]{ServerGroupsGroups}, true);
	public static final ElementType ServerGroupEntry = new ElementType("[groupEntry]", new ElementType[]{ServerGroup}, true);
	/**
	 * Deployment bundles, each with its own filter and dependency lists.
	 */
	public static final ElementType Deployment = new ElementType("Deployment", new ElementType[]{Root}, false);
	public static final ElementType Bundles = new ElementType("Bundles", new ElementType[]{Deployment}, false);
	public static final ElementType Bundle = new ElementType("[bundle]", new ElementType[]{Bundles}, true);
	public static final ElementType BundleFilters = new ElementType("Filters", new ElementType[]{Bundle}, false);
	public static final ElementType BundleFilter = new ElementType("[bundleFilter]", new ElementType[]{BundleFilters}, true);
	public static final ElementType BundleDependencies = new ElementType("Dependencies", new ElementType[]{Bundle}, false);
	public static final ElementType BundleDependency = new ElementType("[bundleDependency]", new ElementType[]{BundleDependencies}, true);	
	/**
	 * Message log filter tags are grouped by enterprise.
	 */
	public static final ElementType MessageLogFilter = new ElementType("MessageLogFilter", new ElementType[]{Root}, false);
	public static final ElementType MessageLogFilterEnterprise = new ElementType("[enterprise]", new ElementType[]{MessageLogFilter}, true);
	public static final ElementType MessageLogFilterTag = new ElementType("[messagelogfiltertag]", new ElementType[]{MessageLogFilterEnterprise}, true);
	/**
	 * Note accepts either NotesEnterprise or NotesService as predecessor, and NotesEnterprise
	 * itself follows NotesService, so Notes/[service]/[note] and
	 * Notes/[service]/[enterprise]/[note] both follow edges.
	 */
	public static final ElementType Notes = new ElementType("Notes", new ElementType[]{Root}, false);
	public static final ElementType NotesService = new ElementType("[service]", new ElementType[]{Notes}, true);
	public static final ElementType NotesEnterprise = new ElementType("[enterprise]", new ElementType[]{NotesService}, true);
	public static final ElementType Note = new ElementType("[note]", new ElementType[]{NotesEnterprise, NotesService}, true);
	/**
	 * The Data branch reuses the names Notes, Security, Permissions and Configuration from
	 * elsewhere; these are distinct objects, so hasPredecessor keeps the two trees apart.
	 */
	public static final ElementType Data = new ElementType("Data", new ElementType[]{Root}, false);
	public static final ElementType StaticNotes = new ElementType("Notes", new ElementType[]{Data}, false);
	public static final ElementType StaticNotesService = new ElementType("[service]", new ElementType[]{StaticNotes}, true);
	public static final ElementType StaticNote = new ElementType("[note]", new ElementType[]{StaticNotesService}, true);
	public static final ElementType DataSecurity = new ElementType("Security", new ElementType[]{Data}, false);
	public static final ElementType DataPermissions = new ElementType("Permissions", new ElementType[]{DataSecurity}, false);
	public static final ElementType DataPermission = new ElementType("[permission]", new ElementType[]{DataPermissions}, true);
	public static final ElementType DataPermissionActionGroup = new ElementType("[actionGroup]", new ElementType[]{DataPermission}, true);
	public static final ElementType DataConfiguration = new ElementType("Configuration", new ElementType[]{Data}, false);
	public static final ElementType DataAuditing = new ElementType("Auditing", new ElementType[]{DataConfiguration}, false);
	public static final ElementType DataAuditingEvents = new ElementType("Events", new ElementType[]{DataAuditing}, false);
	public static final ElementType DataAuditCategory = new ElementType("[category]", new ElementType[]{DataAuditingEvents}, true);
	public static final ElementType DataNotePermissions = new ElementType("Notes", new ElementType[]{DataSecurity}, false);
	public static final ElementType DataNotePermission = new ElementType("[notepermission]", new ElementType[]{DataNotePermissions}, true);
	/**
	 * These Guardian resource groups under Data are fixed names, and no constant lists them as a
	 * predecessor.
	 */
	public static final ElementType DataGuardianConfig = new ElementType("Guardian", new ElementType[]{Data}, false);
	public static final ElementType GuardianTableResources = new ElementType("TableResources", new ElementType[]{DataGuardianConfig}, false);
	public static final ElementType GuardianPluginResources = new ElementType("PluginResources", new ElementType[]{DataGuardianConfig}, false);
	public static final ElementType GuardianMappings = new ElementType("Mappings", new ElementType[]{DataGuardianConfig}, false);
	public static final ElementType GuardianActivities = new ElementType("Activities", new ElementType[]{DataGuardianConfig}, false);
	public static final ElementType GuardianHealthPlugins = new ElementType("GuardianHealthPlugins", new ElementType[]{DataGuardianConfig}, false);
	public static final ElementType Monitoring = new ElementType("Monitoring", new ElementType[]{Data}, false);
	public static final ElementType Rules = new ElementType("Rules", new ElementType[]{Monitoring}, false);
	public static final ElementType Rule = new ElementType("[rule]", new ElementType[]{Rules}, true);
	/**
	 * Call home settings sit under Data/Configuration; request entries can carry filters, while
	 * database purpose entries end their chain.
	 */
	public static final ElementType CallHome = new ElementType("CallHome", new ElementType[]{DataConfiguration}, false);	
	public static final ElementType DatabasePurposeGroup = new ElementType("DatabasePurposeGroup", new ElementType[]{CallHome}, false);	
	public static final ElementType CallHomeRequestGroup = new ElementType("CallHomeRequestGroup", new ElementType[]{CallHome}, false);	
	public static final ElementType CallHomeRequestEntry = new ElementType("[CallHomeRequestEntry]", new ElementType[]{CallHomeRequestGroup}, true);	
	public static final ElementType CallHomeRequestFilter = new ElementType("[CallHomeRequestFilter]", new ElementType[]{CallHomeRequestEntry}, true);	
	public static final ElementType CallHomeDatabasePurposeEntry = new ElementType("[CallHomeDatabasePurposeEntry]", new ElementType[]{DatabasePurposeGroup}, true);	
	
	/**
	 * Runs after every constant above has been created; a constant cannot name itself in its own
	 * chain, so the self-loops are added here. With them, Profile and Setting may repeat to any
	 * depth.
	 */
	static
	{
		Profile.predecessors.add(Profile);
		Profile.successors.add(Profile);
		
		Setting.predecessors.add(Setting);
		Setting.successors.add(Setting);
	}

	public String getName()
	{
		return name;
	}

	public boolean valueExpected()
	{
		return hasValue;
	}
	
	/**
	 * ElementType does not override equals, so this is an identity test:
	 * EnterpriseProfile.hasPredecessor(Configuration) is true, but DataConfiguration, also named
	 * "Configuration", is another object and gives false.
	 */
	public boolean hasPredecessor(ElementType item)
	{
		return predecessors.contains(item);
	}
	
	/**
	 * Returns the internal list itself, not a copy, so a change made through it alters the graph
	 * seen by every caller.
	 */
	public Collection<ElementType> getSuccessors()
	{
		return successors;
	}
	
	/**
	 * Links each edge from both ends: building Nodes with {Enterprise} appends Nodes to
	 * Enterprise's successors and Enterprise to Nodes' predecessors. An empty chain leaves both
	 * lists empty, and a null entry in chain throws NullPointerException.
	 */
	private ElementType(String name, ElementType chain[], boolean hasValue)
	{
		this.name = name;
		this.hasValue = hasValue;
		this.predecessors = new LinkedList<ElementType>();
		this.successors = new LinkedList<ElementType>();
		for(int i = 0; i < chain.length; i++)
		{
			chain[i].successors.add(this);
			predecessors.add(chain[i]);
		}
	}
}
