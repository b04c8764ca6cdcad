// Stand-in for the Firebase client: a copy of what was stored at a place when it was read. A node
// with children is a Map, whole numbers are Long, and nothing stored is null.
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /** Throws ClassCastException when the stored value is not of that type. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
