/*
 * Holds the current song's cover as two bitmaps, a full-size image and a preview, each set and
 * read on its own.
 */
package com.pelmeren.aimp.rc.aimp;

import android.graphics.Bitmap;

public class CoverArt {
    private Bitmap mCover;
    private Bitmap mPreview;

    public Bitmap getCover() {
        return mCover;
    }

    public void setCover(Bitmap aCover) {
        mCover = aCover;
    }

    public Bitmap getPreview() {
        return mPreview;
    }

    public void setPreview(Bitmap aPreview) {
        mPreview = aPreview;
    }
}
