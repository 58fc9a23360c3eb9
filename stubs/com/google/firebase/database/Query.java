// Stand-in for the Firebase Realtime Database client class Query.
// Here it reads the in-memory tree once and delivers the snapshot on the main thread.
// It is not the real Firebase client.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;

public class Query {

    final List<String> path;
    private final boolean orderedByKey;
    private final boolean hasStart;
    private final String startKey;

    Query(List<String> path, boolean orderedByKey, boolean hasStart, String startKey) {
        this.path = path;
        this.orderedByKey = orderedByKey;
        this.hasStart = hasStart;
        this.startKey = startKey;
    }

    public Query orderByKey() {
        if (orderedByKey) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        return new Query(path, true, hasStart, startKey);
    }

    /** Keeps the children whose key is at or after the given one (all of them for null). */
    public Query startAt(String key) {
        if (hasStart) {
            throw new IllegalArgumentException("Can't call startAt() or equalTo() multiple times");
        }
        return new Query(path, orderedByKey, true, key);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(key(), filter(FirebaseDatabase.read(path))));
            }
        });
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private Object filter(Object node) {
        if (!hasStart || startKey == null || !(node instanceof SortedMap)) {
            return node;
        }
        SortedMap<String, Object> rest = ((SortedMap<String, Object>) node).tailMap(startKey);
        return rest.isEmpty() ? null : rest;
    }

    /** The path of base followed by the segments of a "a/b" path, checked as Firebase does. */
    static List<String> appendPath(List<String> base, String relative) {
        if (relative == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> result = new ArrayList<>(base);
        for (String segment : relative.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            checkKey(segment, "Invalid Firebase Database path: " + relative);
            result.add(segment);
        }
        return Collections.unmodifiableList(result);
    }

    static void checkKey(String key, String message) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 0x20 || c == 0x7f) {
                throw new DatabaseException(message
                        + ". Keys and paths can't contain '.', '#', '$', '[', ']' or control characters");
            }
        }
    }
}
