// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

import android.net.Uri;

/**
 * The profile of the user logged in last; null before a login and after logout.
 */
public class Profile {

    private static Profile currentProfile;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }

    /**
     * No picture is kept for a user here.
     */
    public Uri getPictureUri() {
        return null;
    }
}
