/*
 * Unchecked exception that ProfileManager throws when a database or state check fails.
 */
package com.pelmeren.aimp.rc.profile;

public class ProfileException extends RuntimeException {

    public ProfileException() {
        super();
    }

    public ProfileException(String msg) {
        super(msg);
    }

}
