/*
 * Mutable pair of bitmaps, a full cover and a preview, either of which may be null; the
 * no-argument constructor leaves both null.
 */
package com.pelmeren.aimp.rc.aimp.storage;

import android.graphics.Bitmap;

public class CoverArt {
	private Bitmap mCover;
	private Bitmap mPreview;

	public CoverArt(Bitmap aCover, Bitmap aPreview){
		this.mCover = aCover;
		this.mPreview = aPreview;
	}
	public CoverArt(){
		
	}
	public Bitmap getCover() {
		return mCover;
	}
	public void setCover(Bitmap aCover) {
		this.mCover = aCover;
	}
	public Bitmap getPreview() {
		return mPreview;
	}
	public void setPreview(Bitmap aPreview) {
		this.mPreview = aPreview;
	}
}
