// Stand-in for the Firebase Realtime Database client class DatabaseException.
// Here it is only the type DatabaseError.toException returns; the in-memory database throws none.
// It is not the real Firebase client.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
}
