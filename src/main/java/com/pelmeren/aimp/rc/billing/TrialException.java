/*
 * Checked exception wrapping a Firebase DatabaseError, with the error's message as its own
 * message.
 */
package com.pelmeren.aimp.rc.billing;

import com.google.firebase.database.DatabaseError;

public class TrialException extends Exception {
    private DatabaseError error;

    public TrialException(DatabaseError databaseError) {
        super(databaseError.getMessage());
        this.error = databaseError;
    }
}
