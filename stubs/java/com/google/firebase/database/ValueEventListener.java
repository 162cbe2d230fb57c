// Stand-in for Firebase Realtime Database's ValueEventListener. The database stand-in always
// refuses, so only onCancelled() is ever called.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
