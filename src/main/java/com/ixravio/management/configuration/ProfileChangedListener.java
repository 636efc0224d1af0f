package com.ixravio.management.configuration;

/**
 * Allows clients to subscribe to profile change notifications.
 * 
 *
 */
public interface ProfileChangedListener {

    /**
     * Called when a profile change has been detected.
     * 
     * @param notification The profile change notification.
     */
    void onProfileChanged(ProfileChangedNotification notification);


}
