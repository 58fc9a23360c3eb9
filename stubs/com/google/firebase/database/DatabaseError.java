// Stand-in for the Firebase Realtime Database client class DatabaseError.
// The in-memory database has no permission or network errors, so none is ever made.
// It is not the real Firebase client.
package com.google.firebase.database;

public abstract class DatabaseError {

    public abstract DatabaseException toException();
}
