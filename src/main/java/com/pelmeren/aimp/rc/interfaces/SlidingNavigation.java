/*
 * Exposes the sliding-up panel layout and the currently shown fragment to callers.
 */
package com.pelmeren.aimp.rc.interfaces;

import com.pelmeren.aimp.rc.base.BasicFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public interface SlidingNavigation {
    SlidingUpPanelLayout getSlidingLayout();

    BasicFragment getCurrentFragment();
}
