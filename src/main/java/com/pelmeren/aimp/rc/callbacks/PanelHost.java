/*
 * Supplies the SlidingUpPanelLayout that the implementing host owns.
 */
package com.pelmeren.aimp.rc.callbacks;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public interface PanelHost {

    SlidingUpPanelLayout getPanel();
}
