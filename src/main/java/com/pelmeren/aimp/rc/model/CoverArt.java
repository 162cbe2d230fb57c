/*
 * Holds a large and a small bitmap for a track's artwork; the no-argument constructor leaves both
 * null, and either may be null at any time.
 */
package com.pelmeren.aimp.rc.model;

import android.graphics.Bitmap;

public class CoverArt {
	private Bitmap	small;
	private Bitmap	large;

	public CoverArt(Bitmap large, Bitmap small) {
		this.large = large;
		this.small = small;
	}

	public CoverArt() { }

	public Bitmap getSmall() { return small; }
	public void setSmall(Bitmap small) { this.small = small; }

	public Bitmap getLarge() { return large; }

	// The preview, as the notification shows it.
	public Bitmap getBitmap() { return small; }
	public void setLarge(Bitmap large) { this.large = large; }

	/**
	 * Both default sizes are 0; LoadingDialog passes them to the track-info request.
	 */
	public static int getDefaultWidth() {
		return 0;
	}

	public static int getDefaultHeight() {
		return 0;
	}
}
