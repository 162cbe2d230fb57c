// Stand-in for Firebase Realtime Database's DatabaseError. The database stand-in always refuses
// and reports this error with a plain message.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
