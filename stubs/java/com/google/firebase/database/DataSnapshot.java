// Stand-in for Firebase Realtime Database's DataSnapshot. The database stand-in always refuses,
// so no snapshot is ever produced.
package com.google.firebase.database;

public class DataSnapshot {
    private DataSnapshot() {
    }

    public Object getValue() {
        return null;
    }
}
