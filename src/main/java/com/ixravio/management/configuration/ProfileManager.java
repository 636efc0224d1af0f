package com.ixravio.management.configuration;

import com.ixravio.management.configuration.impl.BasicProfileEntry;
import com.ixravio.management.configuration.impl.MergedProfileEntry;
import com.ixravio.management.configuration.impl.PathUtil;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.exception.Verifier;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.InvalidPathException;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.configuration.ConfigurationService;
import com.ixravio.management.service.configuration.ConfigurationServiceFactory;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages profiles used by the config service. Provides methods for retrieving profiles, creating profiles and erasing
 * profiles as well as getting profile details such as child profiles.
 * <br/>
 * 
 */
public final class ProfileManager
{
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.configuration");
    private static final ProfileChangedListener emptyListenerArray[] = new ProfileChangedListener[0];
    
    public static final String ROOT_NAME = "Settings";
    
    /* This mirrors the definition in guardian and a number of scripts, therefor changing this 
     * string would require changes in a lot more places including guardian. 
     */
    public static final String GUARDIAN_CONFIG_ROOT_NAME = "GuardianSettings";

    /**
     * Converts a "." delimited profile name to an absolute path.
     * 
     * <br/> Each "." delimited part of the name becomes an element of the path below the configuration root.
     * 
     * @param profileName - The name to convert.
     * @return The absolute path.
     * @throws InvalidPathException Exception thrown for an invalid argument
     * @throws IllegalArgumentException if the name is not valid as an Element Name
     */
    public static Path convertNameToPath(final String profileName) throws InvalidPathException
    {
        Verifier.verifyNotNull(profileName);
        // Every path starts with the Configuration element, and each '.'-separated part becomes
        // one element below it. For example "Ent.Dept" gives Configuration, "Ent", "Dept". An
        // empty name gives the bare Configuration root, which is also the initial active path.
        Path path = new Path();
        path.add(ElementType.Configuration);

        int index;
        int lastindex = 0;

        // Adjacent or trailing periods produce empty parts, which Path.checkValue rejects like any
        // other invalid element name.
        while (profileName.indexOf('.', lastindex) >= 0)
        {
            index = profileName.indexOf('.', lastindex);
            path.add(Path.checkValue(profileName.substring(lastindex, index)));
            lastindex = index + 1;
        }

        // Skipped only for the empty name, so that name maps to the bare root with no element
        // added.
        if (profileName.length() > 0)
        {
            path.add(Path.checkValue(profileName.substring(lastindex)));
        }

        return path;
    }

    /**
     * Gets the profile name from a path by "." delimiting each of the elements in the path
     * 
     * <br/>This method can be useful when converting a path for use as a property name.
     * 
     * @param profilePath The path.
     * @return The profile name.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static String convertPathToName(final Path profilePath)
    {
        verifyProfilePath(profilePath);

        int size = profilePath.size();
        StringBuffer result = new StringBuffer();

        // skip over the first element because its the configuration key
        for (int x = 1; x < size; x++)
        {
            ElementType type = profilePath.getType(x);

            // Elements from the first Settings onward are not part of the profile name.
            if (type == ElementType.Settings)
            {
                break;
            }

            // A separator goes before every element except the first one after the root.
            // Configuration, "Ent", "Dept" gives "Ent.Dept", and the bare root gives "".
            if (x > 1)
            {
                result.append(".");
            }

            result.append(profilePath.getString(x));
        }
        return result.toString();
    }

    /**
     * Gets the effective profile for the path. This merges the combination of the profiles listed in the path in
     * descending order of precedence (left to right).
     * 
     * @param path The path to the profile.
     * @param farm The ldap farm to restrict the namespace to access.
     * @return The profile.
     * @throws NamingServiceException - Thrown for an error based during retrieval.
     * @throws InvalidPathException - Thrown for invalid profile paths.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static ProfileEntry getEffectiveProfile(final Path path, final LDAPFarm farm) throws ManagementException
    {
        logger.entering("ProfileManager", "getEffectiveProfile", path);

        verifyProfilePath(path);

        // Only the cached active profile is reused. The lock is released before building, so any
        // other path gets a new MergedProfileEntry on every call.
        synchronized (profileLock)
        {
            if (path.equals(activeProfilePath) && (activeProfile != null))
                return activeProfile;
        }

        // Copied so that appending Settings leaves the caller's path unchanged. The entry is built
        // on the Settings node under the profile.
        final Path actualPath = path.copy();
        actualPath.add(ElementType.Settings);

        ProfileEntry returnValue = new MergedProfileEntry(ConfigurationServiceFactory.getConfigurationService(farm),
                actualPath);
        logger.exiting("ProfileManager", "getEffectiveProfile", returnValue);
        return returnValue;
    }

    /**
     * Gets the effective profile for the path.
     * 
     * @param path The path to the profile.
     * @return The profile.
     * @throws NamingServiceException - Thrown for errors during retrieval.
     * @throws InvalidPathException - Thrown for invalid profile paths.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static ProfileEntry getEffectiveProfile(final Path path) throws ManagementException
    {
        return getEffectiveProfile(path, LDAPFarm.getInstance());
    }

    /**
     * Retrieves the profile for the path. This does not recursively merge items in the hierarchy.
     * 
     * <br/> See {@link com.ixravio.management.service.Path} for details on the formatting of the path.
     * 
     * @param path The path to the profile.
     * @param farm The ldap farm to restrict the namespace to access.
     * @return The corresponding profile.
     * @throws InvalidPathException - Thrown if the profile does not exist.
     * @throws NamingServiceException - Thrown for an occurrence of an internal error.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static ProfileEntry getProfile(final Path path, final LDAPFarm farm) throws ManagementException
    {
        logger.entering("ProfileManager", "getProfile", path);

        verifyProfilePath(path);

        ConfigurationService service = ConfigurationServiceFactory.getConfigurationService(farm);

        // Existence is checked on the profile node itself, before Settings is appended. A missing
        // profile is reported with the caller's path.
        if (service.pathExists(path))
        {
            final Path actualPath = path.copy();
            actualPath.add(ElementType.Settings);

            ProfileEntry returnValue = new BasicProfileEntry(service, actualPath);
            logger.exiting("ProfileManager", "getProfile", returnValue);
            return returnValue;
        }

        throw new InvalidPathException(logger, "Profile does not exist!", path);
    }

    /**
     * Retrieves the profile for the path. This does not recursively merge items in the hierarchy.
     * 
     * @param path The path to the profile.
     * @return The corresponding profile.
     * @throws InvalidPathException - Thrown if the profile does not exist.
     * @throws NamingServiceException - Thrown for an occurrence of an internal error.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static ProfileEntry getProfile(final Path path) throws ManagementException
    {
        return getProfile(path, LDAPFarm.getInstance());
    }

    /**
     * Creates a profile in the parent with a given name.
     * 
     * @param parentProfile The path to the parent.
     * @param name The name of the profile.
     * @param farm The ldap farm to restrict the namespace to access.
     * @return The freshly created profile
     * @throws NamingServiceException - Thrown for internal errors.
     * @throws InvalidPathException - Thrown for invalid profile paths.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static ProfileEntry createProfile(final Path parentProfile, final String name, final LDAPFarm farm)
            throws ManagementException
    {
        logger.entering("ProfileManager", "createProfile", new Object[]
        { parentProfile, name });
        verifyProfilePath(parentProfile);
        Verifier.verifyNotNull(name);

        // convertNameToPath would split a period into separate elements, so a dotted name could
        // not be converted back to the same path.
        if (name.indexOf('.') >= 0)
        {
            throw new InvalidPathException(logger, "Profile name '" + name + "' contains a period.", parentProfile);
        }

        // Unlike getProfile, no existence check is made on the parent or the new node before the
        // entry is built.
        Path path = parentProfile.copy();
        path.add(Path.checkValue(name));
        path.add(ElementType.Settings);

        ConfigurationService service = ConfigurationServiceFactory.getConfigurationService(farm);
        ProfileEntry returnValue = new BasicProfileEntry(service, path);

        logger.exiting("ProfileManager", "createProfile", returnValue);
        return returnValue;
    }

    /**
     * Creates a profile in the parent with a given name.
     * 
     * @param parentProfile The path to the parent.
     * @param name The name of the profile.
     * @return The freshly created profile
     * @throws NamingServiceException - Thrown for internal errors.
     * @throws InvalidPathException - Thrown for invalid profile paths.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static ProfileEntry createProfile(final Path parentProfile, final String name) throws ManagementException
    {
        return createProfile(parentProfile, name, LDAPFarm.getInstance());
    }

    /**
     * Accepts only paths whose last element is a profile-level type, so a path that already ends
     * in Settings or in a value is rejected. A null path is also rejected by Verifier.
     */
    private static void verifyProfilePath(final Path path)
    {
        Verifier.verifyNotNull(path);

        ElementType lastType = path.lastType();
        Verifier.verifyArgument(lastType == ElementType.Configuration || lastType == ElementType.EnterpriseProfile
                || lastType == ElementType.Profile || lastType == ElementType.GuardianConfiguration
                || lastType == ElementType.GuardianProfile || lastType == ElementType.GuardianSettings,
                "Path " + path.toString() + " is not a valid profile path.");
    }

    /**
     * Deletes the node corresponding to this profile path.
     * 
     * @param path The profile path to remove.
     * @param farm The ldap farm to restrict the namespace to access.
     * @throws NamingServiceException - Thrown for internal errors.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static void deleteProfile(final Path path, final LDAPFarm farm) throws NamingServiceException
    {
        logger.entering("ProfileManager", "deleteProfile", path);
        verifyProfilePath(path);
        // A path with no parent is the root default profile, which must never be removed.
        // destroySubpath gets the profile path itself, not its Settings node.
        Verifier.verifyArgument(PathUtil.hasParentPath(path), "Can't delete default profile!");

        ConfigurationServiceFactory.getConfigurationService(farm).destroySubpath(path);
        logger.exiting("ProfileManager", "deleteProfile");
    }

    /**
     * Deletes the node corresponding to this profile path.
     * 
     * @param path The profile path to remove.
     * @throws NamingServiceException - Thrown for internal errors.
     * @throws IllegalArgumentException - Thrown for invalid arguments.
     */
    public static void deleteProfile(final Path path) throws NamingServiceException
    {
        deleteProfile(path, LDAPFarm.getInstance());
    }

    /**
     * <br/>Builds the path to the guardian enterprise list. No listing is retrieved yet, so this always returns
     * <code>null</code>.
     * 
     * @param inGuardianProfilePath The path representing the root of all guardian profiles.
     * @return Always <code>null</code>.
     */
    public static String[] listGuardianProfileEnterprises(Path inGuardianProfilePath)
    {
    	Path guardianProfileEnterprisePath =  new Path(ElementType.GuardianConfiguration);
    	
    	try {
    		guardianProfileEnterprisePath.add(ElementType.Settings);
			guardianProfileEnterprisePath.add(ElementType.EnterpriseGroup);
		} catch (InvalidPathException e) {
			logger.log(Level.WARNING, "unable to build path to guardian enterprise list", e);
		}
    	
    	return null;

    }
    
    /**
     * Retrieves all of the direct children of a guardian profile.
     * 
     * @param guardianProfilePath The path of the guardian profile whose child profiles will be retrieved.
     * @return An array of the subpaths of the guardian profile path.
     * @throws NamingServiceException Thrown if an error occurs interacting with the naming service.
     */
    public static Path[] listChildGuardianProfiles(Path guardianProfilePath) throws NamingServiceException
    {
        logger.entering("ProfileManager", "listChildGuardianProfiles", guardianProfilePath);
        String[] subpaths = ConfigurationServiceFactory.getConfigurationService(LDAPFarm.getInstance()).listSubpaths(
                guardianProfilePath);

        ArrayList<Path> returnList = new ArrayList<Path>();
        Path currentPath = null;

        // An empty listing gives an empty array, never null.
        for (int inx = 0; inx < subpaths.length; inx++)
        {
            // The Settings subpath is the profile's own value node, not a child profile, so it is
            // left out. The rest are added typed as GuardianProfile. Unlike listChildProfiles, the
            // input is not checked by verifyProfilePath, and the default farm is always used.
            if (!ElementType.Settings.getName().equals(subpaths[inx]))
            {
                currentPath = guardianProfilePath.copy();
                currentPath.add(subpaths[inx], ElementType.GuardianProfile);
                returnList.add(currentPath);
            }
        }
        logger.exiting("ProfileManager", "listChildGuardianProfiles", guardianProfilePath);
        return returnList.toArray(new Path[returnList.size()]);
    }

    /**
     * Retrieves all of the direct children of a profile.
     * 
     * @param profilePath The path of the profile whose child profiles will be retrieved.
     * @param farm The ldap farm to restrict the namespace to access.
     * @return An array of the subpaths of the profile path.
     * @throws NamingServiceException Thrown if an error occurs interacting with the naming service.
     * @throws IllegalArgumentException Thrown if arguments aren't valid.
     */
    public static Path[] listChildProfiles(final Path profilePath, final LDAPFarm farm) throws NamingServiceException
    {
        logger.entering("ProfileManager", "listChildProfiles", profilePath);
        verifyProfilePath(profilePath);

        String[] subpaths = ConfigurationServiceFactory.getConfigurationService(farm).listSubpaths(profilePath);

        ArrayList<Path> returnList = new ArrayList<Path>();

        for (int inx = 0; inx < subpaths.length; inx++)
        {
            // Settings is the profile's own value node, not a child profile. An empty listing
            // gives an empty array, never null.
            if (!subpaths[inx].equals(ElementType.Settings.getName()))
            {
                Path currentPath = profilePath.copy();
                currentPath.add(subpaths[inx]);
                returnList.add(currentPath);
            }
        }
        logger.exiting("ProfileManager", "listChildProfiles", returnList);
        return returnList.toArray(new Path[returnList.size()]);
    }

    /**
     * Retrieves all of the direct children of a profile.
     * 
     * @param profilePath The path of the profile whose child profiles will be retrieved.
     * @return An array of the subpaths of the profile path.
     * @throws NamingServiceException Thrown if an error occurs interacting with the naming service.
     * @throws IllegalArgumentException Thrown if arguments aren't valid.
     */
    public static Path[] listChildProfiles(final Path profilePath) throws NamingServiceException
    {
        return listChildProfiles(profilePath, LDAPFarm.getInstance());
    }

    /**
     * Gets the root schema for all the profiles.
     * 
     * @param farm The ldap farm to restrict the namespace to access.
     * @return The root schema.
     * @throws ManagementException Thrown for access errors or if there is an internal error with the naming service.
     */
    public static EntrySchema getRootSchema(final LDAPFarm farm) throws ManagementException
    {
            return getEntrySchemaByName(ROOT_NAME, farm);
    }

    /**
     * Gets the root schema for all the profiles.
     * 
     * @return The root schema.
     * @throws ManagementException Thrown for access errors or if there is an internal error with the naming service.
     */
    public static EntrySchema getRootSchema() throws ManagementException
    {
        return getEntrySchemaByName(ROOT_NAME);
    }

    /**
     * Gets an entry schema by entry name.
     * 
     * @param name The name of the entry schema to get.
     * @param farm The ldap farm to restrict the namespace to access.
     * @return The entry schema corresponding to the entry name.
     * @throws ManagementException Thrown for access errors or if there is an internal error with the naming service.
     */
    public static EntrySchema getEntrySchemaByName(final String name, final LDAPFarm farm) throws ManagementException
    {
        // The service is asked for its schema on every call; nothing is cached here.
        return ConfigurationServiceFactory.getConfigurationService(farm).getSchema().getEntry(name);
    }

    /**
     * Gets an entry schema by entry name.
     * 
     * @param name The name of the entry schema to get.
     * @return The entry schema corresponding to the entry name.
     * @throws ManagementException Thrown for access errors or if there is an internal error with the naming service.
     */
    public static EntrySchema getEntrySchemaByName(final String name) throws ManagementException
    {
        return getEntrySchemaByName(name, LDAPFarm.getInstance());
    }

    /**
     * Gets any entry from the schema that corresponds to the path. This will work with both configuration and guardian
     * paths.
     * 
     * @param path The path to get.
     * @param farm The ldap farm to restrict the namespace to access.
     * @return The schema for the corresponding entry.
     * @throws ManagementException Thrown for arguments that refer to invalid paths.
     */
    public static EntrySchema getSchemaByPath(final Path path, final LDAPFarm farm) throws ManagementException
    {
        logger.entering("ProfileManager", "getSchemaByPath", path);

        Verifier.verifyNotNull(path);

        int start = 0;

        // For guardian paths the walk starts after GuardianSettings when it is present. Otherwise
        // start stays 0, and every element after the first is walked.
        if (isGuardianPath(path))
            start = (path.indexOfType(ElementType.GuardianSettings) > 0) ? path
                    .indexOfType(ElementType.GuardianSettings) : 0;
        else
            start = path.indexOfType(ElementType.Settings);

        if (start < 0)
        {
            throw new IllegalOperationException(logger, "Can't get schema for non-configuration entries!");
        }

        int stop = path.size() - 1;
        EntrySchema curPos = null;

        curPos = getRootSchema(farm);

        // Each element after start names a child schema. For Configuration/Ent/Settings/A/B, start
        // is 2 and the walk visits A then B. A path ending at Settings returns the root schema.
        for (int x = start + 1; x <= stop; x++)
        {
            curPos = curPos.getChildByConfigurationName(path.getString(x));
        }
        logger.exiting("ProfileManager", "getSchemaByPath", curPos);
        return curPos;
    }

    /**
     * Gets any entry from the schema that corresponds to the path.
     * 
     * @param path The path to get.
     * @return The schema for the corresponding entry.
     * @throws ManagementException Thrown for invalid arguments or internal error will talking with the
     * management service.
     * @throws IllegalOperationException Thrown for arguments that refer to invalid paths.
     */
    public static EntrySchema getSchemaByPath(final Path path) throws ManagementException
    {
        return getSchemaByPath(path, LDAPFarm.getInstance());
    }

    /**
     * @param inPath profile path in question
     * @return <code>true</code> If the profile path in question is a guardian configuration path.
     */
    private static boolean isGuardianPath(Path inPath)
    {
        // Matches on the string form, so any element whose text contains the GuardianConfiguration
        // name counts as guardian.
        return inPath.toString().indexOf(ElementType.GuardianConfiguration.getName()) >= 0;
    }

    /**
     * Gets the name of the active profile.
     * 
     * @return The name of the active profile.
     */
    public static String getActiveProfileName()
    {
        synchronized (profileLock)
        {
            // Starts as the empty string until setActiveProfile changes it.
            return activeProfileName;
        }
    }

    /**
     * Returns the Active Profile. If one is not set then the default profile is returned.
     * 
     * @return The Profile defined by the active profile path.
     * @throws NamingServiceException Thrown for errors interacting with the naming service
     * @throws IllegalArgumentException Thrown if any of the input is invalid. A path can't be resolved into a full path or a variable
     * isn't known.
     */
    public static ProfileEntry getActiveProfile() throws ManagementException
    {
        synchronized (profileLock)
        {
            // Built lazily under the lock, so concurrent first callers share one instance. The
            // nested getEffectiveProfile call locks profileLock again, which Java allows because
            // monitors are reentrant.
            if (activeProfile == null)
            {
                activeProfile = getEffectiveProfile(activeProfilePath);
            }
            return ProfileManager.activeProfile;
        }
    }

    /**
     * Sets the active profile to the profile indicated by the path. The path will be translated into a Path, see
     * ProfileManager.convertNameToPath(String).
     * 
     * @param newProfileName The path of the new active profile.
     * @throws IllegalArgumentException thrown if newProfileName cannot be resolved into a valid path. It needs to have a non-emptry
     * elementName.
     */
    public static void setActiveProfile(final String newProfileName) throws ManagementException
    {
        logger.entering("ProfileManager", "setActiveProfile", newProfileName);
        synchronized (profileLock)
        {
            // Names are compared ignoring case, so a name that differs only in case changes
            // nothing. Because the initial name is empty, setActiveProfile("") is a no-op. A null
            // name throws NullPointerException here.
            if (!newProfileName.equalsIgnoreCase(ProfileManager.activeProfileName))
            {
                // Converted before any field changes, so an invalid name throws and leaves the
                // active state untouched.
                final Path newPath = convertNameToPath(newProfileName);
                ProfileEntry oldProfile = activeProfile;

                ProfileManager.activeProfilePath = newPath;
                ProfileManager.activeProfileName = newProfileName;

                // Cleared so that the next getActiveProfile builds from the new path.
                activeProfile = null;

                // Listeners are told only if a profile had been built. When none was, there is
                // nothing to compare against, and the new profile stays unbuilt until asked for.
                if (oldProfile != null)
                {
                    logger.logp(Level.FINEST, "ProfileManager", "setActiveProfile",
                            "Notifing listeners of profile change.");
                    try
                    {
                        // The new profile is built now, and listeners run while profileLock is
                        // still held. Any failure, including building the new profile, is logged
                        // and the switch still stands.
                        fireProfileChanged(oldProfile, getActiveProfile(), true);
                    }
                    catch (Throwable t)
                    {
                        logger.logp(Level.WARNING, "ProfileManager", "setActiveProfile",
                                "Could not fire profile-changed notification", t);
                    }
                }
            }
        }
        logger.exiting("ProfileManager", "setActiveProfile");
    }

    /**
     * Refreshes the active profile entry and fires the profile changed event.
     * @throws NamingServiceException If a naming error occurs with the active profile.
     */
    public static void refreshActiveProfile() throws ManagementException
    {
        synchronized (profileLock)
        {
            logger.entering("ProfileManager", "refreshActiveProfile");
            // Building the old profile first means listeners always get a non-null old entry. If
            // the rebuild below throws, activeProfile stays null and the next getActiveProfile
            // retries.
            ProfileEntry oldProfile = getActiveProfile();
            activeProfile = null;
            // false marks a refresh rather than a switch. Listeners run while profileLock is held.
            fireProfileChanged(oldProfile, getActiveProfile(), false);
            logger.exiting("ProfileManager", "refreshActiveProfile");
        }
    }

    /**
     * Adds a profile listener for active profile changed events. Failure to remove any added listeners will result in a
     * leak.
     * 
     * @param listener the listener to be added to the notifier
     */
    public static void addProfileChangedListener(final ProfileChangedListener listener)
    {
        synchronized (profileListeners)
        {
            // Stored in a HashSet, so adding the same listener twice registers it once and a
            // single remove drops it. Notification order is not defined.
            profileListeners.add(listener);
        }
    }

    /**
     * Removes a profile listener.
     * 
     * @param listener the listener to be removed to the notifier
     */
    public static void removeProfileChangedListener(ProfileChangedListener listener)
    {
        synchronized (profileListeners)
        {
            profileListeners.remove(listener);
        }
    }

    /**
     * Gets the active enterprise.
     * 
     * @return The active enterprise.
     */
    public static String getActiveEnterprise()
    {
        synchronized (profileLock)
        {
            String enterprise = "UNKNOWN";
            // UNKNOWN is returned when the path has no EnterpriseProfile element, as with the
            // default root path.
            Path path = activeProfilePath;

            if (path != null)
            {
                int index = path.indexOfType(ElementType.EnterpriseProfile);
                if (index >= 0)
                {
                    enterprise = activeProfilePath.getString(index);
                }
            }

            return enterprise;
        }
    }

    /**
     * Gets the mnemonic for the current enterprise. Returns null if it can't be found
     * 
     * @return The client mnemonic, or <code>null</code> if it can't be found.
     */
    public static String getActiveMnemonic()
    {
        String entry;
        try
        {

            // A missing node or value gives null. A ManagementException is logged at FINE and also
            // gives null, while other exceptions propagate.
            ProfileEntry profileEntry = getActiveProfile();

            // Root Level Properties
            if (!profileEntry.hasChildEntry("EnterpriseProperties"))
            {
                return null;
            }

            profileEntry = profileEntry.getChildEntry("EnterpriseProperties");

            // "ClientMnemonic" node exists?
            if (!profileEntry.hasValue("ClientMnemonic"))
            {
                return null;
            }

            entry = profileEntry.getString("ClientMnemonic");
        }
        catch (ManagementException e)
        {
            logger.log(Level.FINE, "Unable to acquire Client menmonic for " + ProfileManager.getActiveEnterprise(), e);
            entry = null;
        }

        return entry;
    }

    /**
     * Returns the configured time zone for the enterprise. If one hasn't been explicitly set the current default System
     * time zone will be returned.
     * 
     * @return The enterprise time zone.
     */
    public static TimeZone getEnterpriseTimeZone()
    {
        try
        {
            ProfileEntry profileEntry = getActiveProfile();

            if (profileEntry.hasChildEntry("EnterpriseProperties"))
            {
                profileEntry = profileEntry.getChildEntry("EnterpriseProperties");
            }
            else
            {
                return TimeZone.getDefault();
            }

            if (profileEntry.hasValue("TimeZone"))
            {
                String tz = profileEntry.getString("TimeZone");

                // Blank or missing values fall back to the JVM default. An unrecognised ID is not
                // rejected, because TimeZone.getTimeZone returns GMT for it.
                if (tz != null && tz.trim().length() > 0)
                {
                    return TimeZone.getTimeZone(tz.trim());
                }
            }

        }
        catch (ManagementException e)
        {
            logger.log(Level.FINE, "Unable to acquire Client menmonic for " + ProfileManager.getActiveEnterprise(), e);
        }
        return TimeZone.getDefault();
    }

    /**
     * @return the URL of the Cloud Transport server. Returns null if not specified.
     */
    public static String getCloudTransportURL()
    {
        try
        {
            // Same lookup as getActiveMnemonic: null when EnterpriseProperties or the value is
            // absent, or when a ManagementException occurs.
            ProfileEntry profileEntry = getActiveProfile();

            // Root Level Properties
            if (!profileEntry.hasChildEntry("EnterpriseProperties"))
            {
                return null;
            }

            profileEntry = profileEntry.getChildEntry("EnterpriseProperties");

            // "CloudTransportURL" node exists?
            if (!profileEntry.hasValue("CloudTransportURL"))
            {
                return null;
            }

            return profileEntry.getString("CloudTransportURL");
        }
        catch (ManagementException e)
        {
            logger.log(Level.FINE, "Unable to acquire cloud url server for " + ProfileManager.getActiveEnterprise(), e);
            return null;
        }
    }

    /**
     * Fires the profile change event, only an exception from a listener is logged, no other {@link Throwable}s are
     * caught
     * 
     * @param newProfile The new profile, not null
     * @param oldProfile The old profile, not null
     * @param switchedProfile <code>true</code> if the active profile was switched, <code>false</code> if it was refreshed
     */
    private static void fireProfileChanged(final ProfileEntry oldProfile, final ProfileEntry newProfile,
            boolean switchedProfile)
    {
        ProfileChangedListener[] listeners;

        // Snapshot taken under the listener lock, so callbacks run without holding it. Callbacks
        // can then add or remove listeners without a ConcurrentModificationException.
        synchronized (profileListeners)
        {
            listeners = profileListeners.toArray(emptyListenerArray);
        }

        // The notification is created only when someone is listening, and one instance is shared
        // by all listeners.
        if (listeners.length > 0)
        {
            ProfileChangedNotification notification = new ProfileChangedNotification(oldProfile, newProfile,
                    switchedProfile);
            for (int index = 0; index < listeners.length; index++)
            {
                // Each listener is isolated: a Throwable from one is logged and the rest are still
                // called.
                try
                {
                    listeners[index].onProfileChanged(notification);
                }
                catch (Throwable e)
                {
                    logger.logp(Level.WARNING, "ProfileManager", "fireProfileChanged",
                            "ProfileChangedListener threw exception", e);
                }
            }
        }
    }

    /* No construction */
    private ProfileManager()
    {
    }

    /**
     * Guards activeProfileName, activeProfile and activeProfilePath; every read and write of them
     * happens under it. Listeners use their own monitor instead.
     */
    private static final Object profileLock = new Object();
    private static String activeProfileName = "";
    /**
     * null means not built yet; getActiveProfile builds it from activeProfilePath.
     */
    private static ProfileEntry activeProfile = null;
    /**
     * The default active path is the bare Configuration root, matching the empty
     * activeProfileName.
     */
    private static Path activeProfilePath = new Path(ElementType.Configuration);

    private static final Set<ProfileChangedListener> profileListeners = new HashSet<ProfileChangedListener>();
}
