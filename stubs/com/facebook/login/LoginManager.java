// Stand-in for the Facebook SDK's login: it starts the login screen for a result. RESULT_OK with
// the extras id, name, first_name, last_name (and optionally granted, a string list; by default
// the permissions asked for) signs that user in; an "error" extra fails, anything else cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager sInstance = new LoginManager();

    private List<String> requestedPermissions = new ArrayList<>();

    public static LoginManager getInstance() {
        return sInstance;
    }

    /**
     * Another CallbackManager fails this cast with ClassCastException; the SDK throws a
     * FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, callback, data -> {
            String id = data.getStringExtra("id");
            String firstName = data.getStringExtra("first_name");
            String lastName = data.getStringExtra("last_name");
            List<String> granted = data.getStringArrayListExtra("granted");
            // The token string is random here, not one issued by Facebook.
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), id,
                    granted != null ? granted : requestedPermissions);
            JSONObject user = new JSONObject();
            try {
                user.put("id", id).put("name", data.getStringExtra("name"))
                        .put("first_name", firstName).put("last_name", lastName);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            GraphRequest.put(id, user);
            Profile.setCurrentProfile(new Profile(firstName, lastName));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        });
    }

    /**
     * Any permission passes here; the SDK throws a FacebookException for a publish or manage
     * permission in a read login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
    }
}
