// Stand-in for the Firebase Realtime Database client class DatabaseError.
// Here it describes a failed read; the in-memory database has no permission or network errors.
// It is not the real Firebase client.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
