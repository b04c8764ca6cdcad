// Stand-in for the Firebase client: one in-memory tree for the JVM, shared by every reference; the
// URL is not dialled. Reads and writes answer at once, on the calling thread. Whole numbers are
// stored as Long, ServerValue.TIMESTAMP as the current time in ms, and null deletes.
package com.firebase.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Firebase {
    public interface AuthStateListener {
        void onAuthStateChanged(AuthData authData);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase firebase);
    }

    private static final TreeMap<String, Object> sRoot = new TreeMap<>();
    private static final List<AuthStateListener> sAuthStateListeners = new CopyOnWriteArrayList<>();
    private static AuthData sAuth;
    private static long sLastPushTime;
    private static int sPushCount;

    private final List<String> path;

    /**
     * The URL is ignored: unlike the Firebase client, every reference starts at the root of one
     * in-memory tree shared by the JVM.
     */
    public Firebase(String url) {
        this(new ArrayList<String>());
    }

    private Firebase(List<String> path) {
        this.path = path;
    }

    public Firebase child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                childPath.add(part);
            }
        }
        return new Firebase(childPath);
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public Firebase push() {
        long now;
        int count;
        synchronized (Firebase.class) {
            now = Math.max(System.currentTimeMillis(), sLastPushTime);
            sPushCount = now == sLastPushTime ? sPushCount + 1 : 0;
            sLastPushTime = now;
            count = sPushCount;
        }
        // Real push keys are 20 characters built from the time and random characters; this stub
        // builds them from the decimal time and a per-millisecond counter.
        return child(String.format("-%013d%06d", now, count));
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        // The listener runs at once on the calling thread and never gets an error, where the
        // Firebase client reports only after the server answers.
        write(path, value);
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }

    public void updateChildren(Map<String, Object> children) {
        updateChildren(children, null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            write(child(entry.getKey()).path, entry.getValue());
        }
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object node;
        synchronized (sRoot) {
            node = sRoot;
            for (String part : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            }
            node = convert(node);
        }
        // The snapshot is delivered at once on the calling thread, and onCancelled is never
        // called.
        listener.onDataChange(new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node));
    }

    /** A copy of the value as it is stored: maps without empty children, whole numbers as Long. */
    private static Object convert(Object value) {
        if (value instanceof Map) {
            if (value.equals(ServerValue.TIMESTAMP)) {
                return System.currentTimeMillis();
            }
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void write(List<String> path, Object value) {
        Object stored = convert(value);
        synchronized (sRoot) {
            if (path.isEmpty()) {
                sRoot.clear();
                if (stored instanceof Map) {
                    sRoot.putAll((Map<String, Object>) stored);
                }
                return;
            }
            List<TreeMap<String, Object>> parents = new ArrayList<>(Arrays.asList(sRoot));
            for (String part : path.subList(0, path.size() - 1)) {
                TreeMap<String, Object> parent = parents.get(parents.size() - 1);
                Object next = parent.get(part);
                if (!(next instanceof TreeMap)) {
                    if (stored == null) {
                        return;
                    }
                    next = new TreeMap<String, Object>();
                    parent.put(part, next);
                }
                parents.add((TreeMap<String, Object>) next);
            }
            String key = path.get(path.size() - 1);
            if (stored != null) {
                parents.get(parents.size() - 1).put(key, stored);
                return;
            }
            for (int i = parents.size() - 1; i >= 0; i--) {
                parents.get(i).remove(key);
                if (i == 0 || !parents.get(i).isEmpty()) {
                    break;
                }
                key = path.get(i - 1);
            }
        }
    }

    public void authWithOAuthToken(String provider, String token, AuthResultHandler handler) {
        if (token == null || token.isEmpty()) {
            handler.onAuthenticationError(new FirebaseError("Invalid token for provider " + provider));
            return;
        }
        // Any non-empty token signs in without being checked with the provider or a server.
        setAuth(new AuthData(provider));
        handler.onAuthenticated(sAuth);
    }

    public AuthData getAuth() {
        return sAuth;
    }

    public void unauth() {
        setAuth(null);
    }

    private static void setAuth(AuthData authData) {
        if (sAuth != authData) {
            sAuth = authData;
            for (AuthStateListener listener : sAuthStateListeners) {
                listener.onAuthStateChanged(authData);
            }
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        sAuthStateListeners.add(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        sAuthStateListeners.remove(listener);
    }
}
