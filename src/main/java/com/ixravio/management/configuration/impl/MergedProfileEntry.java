package com.ixravio.management.configuration.impl;

import com.ixravio.management.configuration.IllegalOperationException;
import com.ixravio.management.configuration.ProfileEntry;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.InvalidPathException;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.configuration.ConfigurationService;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Read-only profile entry that derives its settings from other profiles. Each
 * profile takes precedence over its parents.
 * 
 */

public class MergedProfileEntry extends BaseProfileEntry implements ProfileEntry {
    
    /**
     * Always read-only. Merged data is built lazily on first access.
     */
    public MergedProfileEntry(ConfigurationService service, Path path) {
        super(service, path, true);
    }
    
    /**
     * Builds a child from an already merged subtree, without touching the service.
     */
    private MergedProfileEntry(ConfigurationService service, Path path,
            ConfigurationService.Entry entry) throws InvalidPathException {
        super(service, path, true);
        setData(entry);
    }
    
    /**
     * Builds the merged data once per entry and reuses it afterwards.
     */
    protected synchronized void loadData() throws ManagementException {
        if (this.items == null) {
            setData(getEntry(this.service, this.path));
        }
    }
    
    private void setData(ConfigurationService.Entry entry) throws InvalidPathException {
        this.items = entry.values;
        profileItems = new CaseInsensitiveMap<ProfileEntry>();
        if (entry.children != null) {
            Iterator<Map.Entry<String, ConfigurationService.Entry>> it =
                    entry.children.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ConfigurationService.Entry> childEntry = it
                        .next();
                Path childPath = this.path.copy();
                childPath.add(childEntry.getKey(), ElementType.Setting);
                profileItems.put(childEntry.getKey(), new MergedProfileEntry(
                        this.service, childPath, childEntry.getValue()));
            }
        }
    }
    
    private static ConfigurationService.Entry getEntry(
            ConfigurationService service, Path path) throws ManagementException {
        // Starts at the nearest existing path. If no ancestor exists, constructParentPath throws
        // InvalidPathException once it reaches the root.
        Path curPath = path;
        while (!service.pathExists(curPath)) {
            curPath = PathUtil.constructParentPath(curPath);
        }
        // load the base Entry object at the nearest path that exists
        ConfigurationService.Entry result = service.getAllAttributes(curPath);
        // then load and merge Entry objects for all parent paths
        while (PathUtil.hasParentPath(curPath)) {
            // Each step upward merges with lower precedence, so nearer profiles win.
            curPath = PathUtil.constructParentPath(curPath);
            mergeEntries(result, service.getAllAttributes(curPath));
        }
        // then the static values not linked to specific elements
        mergeEntriesAndValues(result, service.getStaticAttributes());
        return result;
    }
    
    /**
     * Merges the secondary data into the primary but does not merge value
     * objects. This is used when loading the actual item data.
     * 
     * @param primary
     * @param secondary
     */
    private static void mergeEntries(ConfigurationService.Entry primary, 
            ConfigurationService.Entry secondary) {
        // start with items
        if (primary.values == null && secondary.values != null) {
            // Values are taken whole from the nearest entry that has any, with no per-key merge.
            // Own values {a} over parent values {a, b} give {a}.
            primary.values = secondary.values;
        }
        
        if (secondary.children == null) {
            // nothing to be merged
            return;
        }
        
        if (primary.children == null) {
            // The secondary children map is adopted by reference, so later puts into primary also
            // land in it.
            primary.children = secondary.children;
        } else {
            // merge child elements
            Iterator<Map.Entry<String, ConfigurationService.Entry>> secondIt =
                    secondary.children.entrySet().iterator();
            while (secondIt.hasNext()) {
                Map.Entry<String, ConfigurationService.Entry> entry = 
                    secondIt.next();
                ConfigurationService.Entry primaryChild = primary.children.get(
                        entry.getKey());
                if (primaryChild != null) {
                    // element in both, so merge them
                    mergeEntries(primaryChild, entry.getValue());
                } else {
                    // not in primary, so copy over
                    primary.children.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
    
    /**
     * Merges the secondary into the primary, adding each value and child
     * element that the primary does not have yet. Values already present in
     * the primary are kept.
     * @param primary
     * @param secondary
     */
    private static void mergeEntriesAndValues(
            ConfigurationService.Entry primary, 
            ConfigurationService.Entry secondary) {
        if (secondary.values != null) {
            if (primary.values == null) {
                // The map is adopted by reference when primary has no values yet.
                primary.values = secondary.values;
            } else {
                // merge the values one-by-one
                Iterator<Map.Entry<String, Object>> it = secondary.values
                        .entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = it.next();
                    // Primary values win. Primary {x=1} merged with static {x=2, y=3} gives {x=1,
                    // y=3}.
                    if (!primary.values.containsKey(entry.getKey())) {
                        primary.values.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        if (secondary.children == null) {
            // nothing to be merged
            return;
        }
        if (primary.children == null) {
            primary.children = secondary.children;
        } else {
            // merge child elements
            Iterator<Map.Entry<String, ConfigurationService.Entry>> secondIt =
                    secondary.children.entrySet().iterator();
            while (secondIt.hasNext()) {
                Map.Entry<String, ConfigurationService.Entry> entry = 
                    secondIt.next();
                ConfigurationService.Entry primaryChild = primary.children.get(
                        entry.getKey());
                if (primaryChild != null) {
                    // element in both, so merge them
                    mergeEntriesAndValues(primaryChild, entry.getValue());
                } else {
                    // not in primary, so copy over
                    primary.children.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public void saveChanges() throws ManagementException {
        // Merged entries can never be saved.
        throw new IllegalOperationException(logger,
                "Can't save read-only entry.");
    }

    @Override
    public synchronized ProfileEntry createChildEntry(String name)
            throws ManagementException {
        throw new IllegalOperationException(logger,
                "Can't modify read-only entry.");
    }

    @Override
    public void deleteChildEntry(String name) throws ManagementException {
        throw new IllegalOperationException(logger,
                "Can't modify read-only entry.");
    }

}
