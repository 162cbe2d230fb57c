// Stand-in for Firebase Realtime Database (FirebaseDatabase), which here serves as the trial licence
// server. It always refuses: reads are cancelled with a DatabaseError and writes return a failed Task.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
