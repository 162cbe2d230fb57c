/*
 * Exposes the SeekBar that controls volume so other code can reach it.
 */
package com.pelmeren.aimp.rc.interfaces;

import android.widget.SeekBar;

public interface VolumeControl {
    SeekBar getVolumeBar();
}
