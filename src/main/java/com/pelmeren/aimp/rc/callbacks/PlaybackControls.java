/*
 * Receives playback events: stop, reset, seek to a float progress, play and previous.
 */
package com.pelmeren.aimp.rc.callbacks;

public interface PlaybackControls {

    void onStopped();

    void reset();

    void onSeek(float progress);

    void onPlay();

    void onPrevious();
}
