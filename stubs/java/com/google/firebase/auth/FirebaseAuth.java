// Stand-in for Firebase Authentication (FirebaseAuth), which here fronts the trial licence server.
// It always refuses: every sign-in returns a Task that has already failed with an exception.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(new Exception("Trial service is not available."));
    }
}
