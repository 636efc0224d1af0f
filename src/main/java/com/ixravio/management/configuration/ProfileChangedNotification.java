package com.ixravio.management.configuration;

import com.ixravio.management.exception.ManagementException;

/**
 * Profile change notification object
 * containing the old and new versions
 * of the profile where the change took 
 * place.
 * 
 */
public class ProfileChangedNotification {

    /** Old profile entry */
    private final ProfileEntry oldEntry;
    
    /** Current profile entry */
    private final ProfileEntry newEntry;
    
    /** Flag to indicate if a new profile has been used/loaded */
    private final boolean switchedProfile;
    
    /**
     * Package-private constructor.
     * 
     * @param oldProfile The old profile.
     * @param newProfile The current profile.
     * @param switchedProfiles True if a full profile change happened.
     */
    ProfileChangedNotification(ProfileEntry oldProfile, ProfileEntry newProfile, boolean switchedProfiles) {
        oldEntry = oldProfile;
        newEntry = newProfile;        
        switchedProfile = switchedProfiles;
    }
    
    /**
     * Checks whether a section, given as a dot-separated path of child
     * entries, differs between the old and the new profile.
     * 
     * @param sectionName The name of the section to check.
     * @return True if the section has been modified, if it cannot be
     * resolved, or if no section name is given.
     */
    public boolean isSectionModified(String sectionName) {
        // A null name is reported as modified without looking at either profile.
        if (sectionName == null) {
            return true;
        }
        try {
            ProfileEntry oldCur = oldEntry;
            ProfileEntry newCur = newEntry;             
            // Descends both profiles in step; for "a.b.c" it walks into "a" then "b", leaving "c"
            // for the final lookup.
            while (sectionName.indexOf('.') >= 0) {
                int period = sectionName.indexOf('.');
                String child = sectionName.substring(0, period);
                sectionName = sectionName.substring(period+1);
                oldCur = oldCur.getChildEntry(child);
                newCur = newCur.getChildEntry(child);
            }              
            
            // An empty remainder, from "" or a trailing dot like "a.", compares the entry reached
            // so far.
            if (sectionName.length() > 0) {
                oldCur = oldCur.getChildEntry(sectionName);
                newCur = newCur.getChildEntry(sectionName);
            }
            // The comparison rests on the ProfileEntry implementation's equals.
            return !newCur.equals(oldCur);
        } catch(ManagementException ex) {
            // getChildEntry throws when a child is absent, so a section added or removed in either
            // profile counts as modified.
            return true;
        }
    }
    
    /**
     * Checks to see if the change was caused by a different profile.
     * 
     * @return True if the change was caused by switching to a different
     * profile. False if the change was caused by
     * changes in the properties of the profile in use.
     */
    public boolean profileSwitched() {
        return switchedProfile;
    }
    
    /**
     * Gets the old profile object before the change
     * took place.
     * 
     * @return The old profile object.
     */
    public ProfileEntry getOldProfile() {
    	return oldEntry;
    }
    
    /**
     * Gets the new profile object after the change
     * took place.
     * 
     * @return The new profile object.
     */
    public ProfileEntry getNewProfile() {
    	return newEntry;
    }
}
