/*
 * Checked failure while building player state; PlaybackState2.getTrackIndex turns it into -1.
 */
package com.pelmeren.aimp.rc.sync;

public class LoadException extends Exception {
	public LoadException() {
		super();
	}

	public LoadException(String message) {
		super(message);
	}
}
