package com.pelmeren.aimp.rc.equalizer;

/**
 * The effects screen: the same EffectsFragment, layout and menu as EqualizerActivity.
 */
public class EffectsActivity extends EqualizerActivity {
}
