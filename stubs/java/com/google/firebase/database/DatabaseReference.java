// Stand-in for Firebase Realtime Database's DatabaseReference (a path on the trial licence server).
// It always refuses: single-value reads are cancelled with a DatabaseError on the main thread, and
// setValue() returns a Task that has already failed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    public Task<Void> setValue(Object value) {
        return Tasks.forException(new Exception("Trial service is not available."));
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancelled(new DatabaseError("Trial service is not available."));
            }
        });
    }
}
