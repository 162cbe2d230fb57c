/*
 * Checked exception declared by getPlaylistIndexById. AimpState turns it into
 * IllegalStateException when the active playlist is missing, and the constructors only pass
 * message and cause on to Exception.
 */
package com.pelmeren.aimp.rc.aimp;

public class PlaylistNotFoundException extends Exception {
    public PlaylistNotFoundException() {
        super();
    }

    public PlaylistNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public PlaylistNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PlaylistNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
