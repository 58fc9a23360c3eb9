// Stand-in for the Firebase Realtime Database client class DatabaseException.
// Here it is thrown for invalid paths or values the in-memory database cannot store or read.
// It is not the real Firebase client.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
