// Stand-in for the Facebook SDK's Graph API: an in-memory graph keyed by path, where "me" stands
// for the signed-in user's id. Signing in stores the user's object; put() adds the rest. Requests
// answer at once, on the calling thread.
package com.facebook;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Map<String, Object> sGraph = new HashMap<>();

    /** Stores a JSONObject or JSONArray at the path; null removes what is there. */
    public static void put(String path, Object json) {
        if (json == null) {
            sGraph.remove(path);
        } else {
            sGraph.put(path, json);
        }
    }

    private final String path;
    private final boolean delete;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback) {
        String userId = accessToken != null ? accessToken.getUserId() : null;
        this.path = (graphPath.equals("me") || graphPath.startsWith("me/")) && userId != null
                ? userId + graphPath.substring(2) : graphPath;
        this.delete = delete;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", false, response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", false, response -> callback.onCompleted(response.getJSONArray(), response));
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, false, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, true, callback);
    }

    /** The fields asked for are not filtered: a stored object holds only what is put in it. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        callback.onCompleted(delete ? deleteObject() : read());
    }

    private static GraphResponse missing(String path) {
        return new GraphResponse(null, null, new FacebookRequestError("Nothing at " + path));
    }

    private GraphResponse read() {
        Object value = sGraph.get(path);
        if (value instanceof JSONObject) {
            return new GraphResponse((JSONObject) value, null, null);
        }
        if (value instanceof JSONArray) {
            return new GraphResponse(null, (JSONArray) value, null);
        }
        return missing(path);
    }

    /** Removes the object stored at the id and its entry in every stored list. */
    private GraphResponse deleteObject() {
        boolean found = sGraph.remove(path) != null;
        for (Object value : sGraph.values()) {
            JSONArray list = value instanceof JSONArray ? (JSONArray) value
                    : ((JSONObject) value).optJSONArray("data");
            for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null && path.equals(entry.optString("id"))) {
                    list.remove(i);
                    found = true;
                }
            }
        }
        if (!found) {
            return missing(path);
        }
        return new GraphResponse(new JSONObject(Collections.singletonMap("success", true)), null, null);
    }
}
