/*
 * Measures wall-clock milliseconds from construction and logs them at warning level with a
 * caller-given label.
 */
package com.pelmeren.aimp.rc.misc;

import android.util.Log;

public class TimeMeasurer {

    public static final String TAG = TimeMeasurer.class.getSimpleName();

    private long mStartTime;
    private String mTag;

    public TimeMeasurer(String tag) {
        mStartTime = System.currentTimeMillis();
        mTag = tag;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    public void printElapsedTime() {
        // The elapsed time is taken again at each call, so repeated calls log growing values.
        Log.w(TAG, String.format("%s - elapsed %d ms.", mTag, getElapsedTime()));
    }
}
