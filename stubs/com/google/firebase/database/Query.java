// Stand-in for the Firebase Realtime Database client class Query.
// Here it reads the in-memory tree once and delivers the snapshot on the main thread.
// It is not the real Firebase client.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class Query {

    final List<String> path;
    // null: no startAt.
    private final String startKey;

    Query(List<String> path, String startKey) {
        this.path = path;
        this.startKey = startKey;
    }

    /** Children are always kept in key order, so this is the same query. */
    public Query orderByKey() {
        return this;
    }

    /** Keeps the children whose key is at or after the given one. */
    public Query startAt(String key) {
        return new Query(path, key);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String key = path.isEmpty() ? null : path.get(path.size() - 1);
                listener.onDataChange(new DataSnapshot(key, filter(FirebaseDatabase.read(path))));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private Object filter(Object node) {
        if (startKey == null || !(node instanceof SortedMap)) {
            return node;
        }
        SortedMap<String, Object> rest = ((SortedMap<String, Object>) node).tailMap(startKey);
        return rest.isEmpty() ? null : rest;
    }

    /** The path of base followed by the segments of a "a/b" path. */
    static List<String> appendPath(List<String> base, String relative) {
        List<String> result = new ArrayList<>(base);
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }
}
