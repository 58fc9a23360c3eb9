// Stand-in for the Firebase Realtime Database client interface ValueEventListener.
// Here it receives the snapshot that the in-memory database reads for a query.
// It is not the real Firebase client.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
