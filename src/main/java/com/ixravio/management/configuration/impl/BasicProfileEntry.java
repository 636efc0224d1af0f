/*
 * Keeps a tree of editable profile entries backed by the configuration service, holding changes in
 * memory until saveChanges. An entry whose path is stored is loaded lazily by loadData from
 * getAllAttributes, which also builds child entries from the returned tree. An entry created for a
 * path not yet stored starts with a copy of its nearest stored ancestor's values and is marked
 * modified. set and delete flag the entry, deleteChildEntry queues children, and saveRecursive
 * writes flagged values, destroys queued children and then descends into each loaded child.
 */
package com.ixravio.management.configuration.impl;

import com.ixravio.management.configuration.EntrySchema;
import com.ixravio.management.configuration.IllegalOperationException;
import com.ixravio.management.configuration.ProfileEntry;
import com.ixravio.management.configuration.ProfileManager;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.InvalidPathException;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.configuration.ConfigurationService;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ProfileEntry} using the Management Service as a
 * backing store.
 * 
 */

public class BasicProfileEntry extends BaseProfileEntry {

    /**
     * True when items differ from what is stored; saveRecursive writes items only while it is set
     * and clears it after writing.
     */
    boolean modified;
    /**
     * Children removed by deleteChildEntry, kept until saveRecursive destroys their paths; null
     * until the first deletion.
     */
    protected Set<Object> deleted = null;

    public BasicProfileEntry(ConfigurationService service, Path path)
            throws ManagementException {
        super(service, path, false);
        this.modified = false;
        // Because loadParentData fills items, loadData never fetches this path, and profileItems
        // starts empty.
        if (!service.pathExists(path)) {
            // For new entries, to get the listing of default attributes in the
            // web portal, the value data needs to be part of the new entry,
            // copied from the parent.
            loadParentData();
            // Marking the entry modified makes the first save write the inherited values to the
            // new path.
            this.modified = true;
        }
    }
    
    /**
     * Builds a child from an already fetched subtree, so no service call is made and the child
     * starts unmodified.
     */
    private BasicProfileEntry(ConfigurationService service, Path path,
            ConfigurationService.Entry entry) throws InvalidPathException {
        super(service, path, false);
        this.modified = false;
        loadFromEntry(entry);
    }
    
    private void loadFromEntry(ConfigurationService.Entry entry)
            throws InvalidPathException {
        // items takes the entry's map itself, so later edits through set change that map.
        this.items = entry.values;
        profileItems = new CaseInsensitiveMap<ProfileEntry>();
        if (entry.children != null) {
            Iterator<Map.Entry<String, ConfigurationService.Entry>> it =
                    entry.children.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ConfigurationService.Entry> childEntry = it
                        .next();
                Path childPath = this.path.copy();
                // Each child path is this path plus the child's key typed as Setting, and the
                // recursion builds the whole subtree at once.
                childPath.add(childEntry.getKey(), ElementType.Setting);
                profileItems.put(childEntry.getKey(), new BasicProfileEntry(
                        this.service, childPath, childEntry.getValue()));
            }
        }
    }

    private void loadParentData() throws ManagementException {
        profileItems = new CaseInsensitiveMap<ProfileEntry>();
        if (!PathUtil.hasParentPath(this.path)) {
            this.items = new CaseInsensitiveMap<Object>();
            return;
        }
        Path curPath = PathUtil.constructParentPath(path);
        // Walks up one parent at a time until a stored path is found; if the chain ends first, the
        // entry starts with no values.
        while (!service.pathExists(curPath)) {
            if (!PathUtil.hasParentPath(curPath)) {
                this.items = new CaseInsensitiveMap<Object>();
                return;
            }
            curPath = PathUtil.constructParentPath(curPath);
        }
        items = this.service.getAttributes(curPath);
    }

    protected void loadData() throws ManagementException {
        logger.entering("BasicProfileEntry", "loadData");
        // Loads only once, so a map filled by loadParentData or edited by set is kept and unsaved
        // edits survive.
        if (this.items == null) {
            loadFromEntry(this.service.getAllAttributes(this.path));
        }
        logger.exiting("BasicProfileEntry", "loadData");
    }

    @Override
    public void saveChanges() throws ManagementException {
        logger.entering("BasicProfileEntry", "saveChanges");
        // Saves the whole subtree below this entry before the active profile check.
        saveRecursive();
        // Refresh data for the active profile if it is this profile or
        // derives from it.
        Path rootProfilePath = new Path(this.path, this.path
                .indexOfType(ElementType.Settings));
        // The root profile path is this path cut at its Settings element; its name is compared,
        // ignoring case, as a prefix of the active profile name, and a match reloads the active
        // profile.
        String profileName = ProfileManager
                .convertPathToName(rootProfilePath);
        String activeProfileName = ProfileManager.getActiveProfileName();
        if (activeProfileName.toLowerCase().startsWith(
                profileName.toLowerCase())) {
            ProfileManager.refreshActiveProfile();
        }
        logger.exiting("BasicProfileEntry", "saveChanges");
    }

    @SuppressWarnings("unchecked")
    protected void saveRecursive() throws ManagementException {
        logger.entering("BasicProfileEntry", "saveRecursive");
        // This entry's values are written first, then queued children are removed, then children
        // recurse; deleted children are no longer in profileItems, so they are not saved again.
        if (this.modified) {
            this.service.setAttributes(this.path, this.items);
            this.modified = false;
        }
        if (deleted != null) {
            Iterator it = deleted.iterator();
            while (it.hasNext()) {
                BasicProfileEntry entry = (BasicProfileEntry) it.next();
                this.service.destroySubpath(entry.path);
            }
            // Cleared so a later save doesn't destroy the same paths again.
            deleted.clear();
        }
        if (profileItems != null) {
            // Children are reached only if this entry was loaded, since profileItems stays null
            // until then.
            Iterator<ProfileEntry> it = profileItems.values().iterator();
            while (it.hasNext()) {
                ((BasicProfileEntry) it.next()).saveRecursive();
            }
        }
        logger.exiting("BasicProfileEntry", "saveRecursive");
    }

    @Override
    public void set(String name, Object value) throws ManagementException {
        super.set(name, value);
        // Set only after super.set returns, so a rejected value leaves the flag unchanged.
        this.modified = true;
    }

    @Override
    public void delete(String name) throws ManagementException {
        super.delete(name);
        // Like set, a delete is written on the next save.
        this.modified = true;
    }

    public synchronized ProfileEntry createChildEntry(String name)
            throws ManagementException {
        logger.entering("BasicProfileEntry", "createChildEntry", name);
        loadData();
        // An existing child is returned as is, without the schema check.
        if (profileItems.containsKey(name)) {
            return profileItems.get(name);
        }
        Path newPath = this.path.copy();
        newPath.add(name);
        // Entries under an enterprise profile may be created with any name;
        // elsewhere the schema must allow all names.
        EntrySchema entry = ProfileManager.getSchemaByPath(newPath,
                this.service.getLdapFarm());
        if (!entry.allowAllNames()
                && this.path.indexOfType(ElementType.EnterpriseProfile) < 0) {

            throw new IllegalOperationException(logger,
                    "Forbidden operation: Can't create entry at "
                            + newPath.toString());
        }
        // The public constructor gives a new path its nearest stored ancestor's values, and adding
        // the child to profileItems makes the next save write it.
        ProfileEntry result = new BasicProfileEntry(this.service, newPath);
        profileItems.put(name, result);
        logger.exiting("BasicProfileEntry", "createChildEntry", result);
        return result;
    }

    @SuppressWarnings("unchecked")
    public void deleteChildEntry(String name) throws ManagementException {
        logger.entering("BasicProfileEntry", "deleteChildEntry", name);
        loadData();
        if (deleted == null) {
            deleted = new HashSet<Object>();
        }
        // An unknown name removes and queues nothing; a removed child's stored data stays until
        // saveChanges destroys it.
        Object obj = profileItems.remove(name);
        if (obj != null) {
            deleted.add(obj);
        }
        logger.exiting("BasicProfileEntry", "deleteChildEntry");
    }

}
