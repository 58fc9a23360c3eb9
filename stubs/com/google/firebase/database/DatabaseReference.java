// Stand-in for the Firebase Realtime Database client class DatabaseReference.
// Here it names a location of the in-memory tree and writes plain copies of values there.
// It is not the real Firebase client.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {

    // In ASCII order, so keys compare as the numbers they encode.
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushCount;

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(appendPath(path, pathString));
    }

    public DatabaseReference push() {
        return new DatabaseReference(appendPath(path, nextPushKey()));
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, ValueMapping.toStored(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        FirebaseDatabase.write(path, null);
        return Tasks.forResult(null);
    }

    /** 8 characters of the time in milliseconds, then 12 of a count, so keys sort in the order made. */
    private static synchronized String nextPushKey() {
        return encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }
}
