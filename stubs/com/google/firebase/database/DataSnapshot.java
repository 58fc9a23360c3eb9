// Stand-in for the Firebase Realtime Database client class DataSnapshot.
// Here it is a read-only view of part of the in-memory tree at the time it was read.
// It is not the real Firebase client.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    // null, a leaf or a map that is never changed (see FirebaseDatabase).
    private final Object data;

    DataSnapshot(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public boolean hasChild(String key) {
        return data instanceof Map && ((Map<?, ?>) data).containsKey(key);
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    /** A String, Long, Double or Boolean for a leaf, a new HashMap for a node, null when absent. */
    public Object getValue() {
        return ValueMapping.toPlainCopy(data);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapping.toClass(data, valueType);
    }
}
