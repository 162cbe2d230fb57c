/*
 * Exposes a SeekBar and is told when seeking starts and stops.
 */
package com.pelmeren.aimp.rc.callbacks;

import android.widget.SeekBar;

public interface SeekBarHost {

    SeekBar getSeekBar();

    void onStartSeek();

    void onStopSeek();

}
