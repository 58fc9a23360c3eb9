// Stand-in for the Firebase Realtime Database client class DatabaseReference.
// Here it names a location of the in-memory tree and writes plain copies of values there.
// It is not the real Firebase client.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.List;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime = -1;

    DatabaseReference(List<String> path) {
        super(path, false, false, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(appendPath(path, pathString));
    }

    public DatabaseReference push() {
        return new DatabaseReference(appendPath(path, nextPushKey()));
    }

    public String getKey() {
        return key();
    }

    public Task<Void> setValue(Object value) {
        // Converting first makes a copy and throws for values that can't be stored, as Firebase does.
        FirebaseDatabase.write(path, ValueMapping.toStored(value));
        return completed();
    }

    public Task<Void> removeValue() {
        FirebaseDatabase.write(path, null);
        return completed();
    }

    private static Task<Void> completed() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /**
     * 8 characters of the time in milliseconds, then 12 random ones. Within one millisecond the
     * random part of the previous key is counted up by one, so keys sort in the order they are made.
     */
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == PUSH_CHARS.length() - 1) {
                lastRandom[i] = 0;
                i--;
            }
            if (i < 0) {
                // All 12 characters overflowed: move on to the next millisecond.
                now++;
                fillRandom();
            } else {
                lastRandom[i]++;
            }
        } else {
            fillRandom();
        }
        lastPushTime = now;

        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < lastRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    private static void fillRandom() {
        for (int i = 0; i < lastRandom.length; i++) {
            lastRandom[i] = RANDOM.nextInt(PUSH_CHARS.length());
        }
    }
}
