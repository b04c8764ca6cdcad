// Stand-in for the Facebook SDK: the signed-in user's cached profile.
package com.facebook;

public class Profile {
    private static Profile sCurrent;

    private final String firstName;
    private final String lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    /**
     * Only stored here; the SDK also caches it and tells ProfileTrackers.
     */
    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
