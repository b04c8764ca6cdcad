// Stand-in for the Facebook SDK: the signed-in user's token; changing it tells every tracker.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken sCurrent;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Trackers run at once on the calling thread here; the SDK tells them later through a local
     * broadcast.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = sCurrent;
        sCurrent = accessToken;
        if (old != accessToken) {
            AccessTokenTracker.tell(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " permissions:" + permissions + "}";
    }
}
