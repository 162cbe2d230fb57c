/*
 * Gathers the views of a playlist screen into final fields: an info group and its shadow, the
 * PlaylistAdvancedRecyclerView with a RecyclerFastScroller, a failure layout with its text and
 * retry button, a button named playlistEmptyAddTrack and a progress bar. No variables are
 * declared, so callers switch between these views by hand; the subclass only supplies the
 * instances found in the inflated layout.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.views.PlaylistAdvancedRecyclerView;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

public abstract class AbstractPlaylistBinding extends ViewDataBinding {
    public final View doesntMatter;
    public final LinearLayout infoGroup;
    public final LinearLayout failedLayout;
    public final Button failedRetry;
    public final TextView failedText;
    public final RecyclerFastScroller fastScroller;
    public final View infoGroupShadow;
    public final PlaylistAdvancedRecyclerView playlistList;
    public final Button playlistEmptyAddTrack;
    public final ProgressBar progressBar;
    /**
     * Parameters arrive in field declaration order; a subclass mapping slots to arguments must
     * keep it, since several share a type, such as two LinearLayouts and two Buttons, and a swap
     * would compile but bind the wrong view.
     */
    protected AbstractPlaylistBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , View doesntMatter
        , LinearLayout infoGroup
        , LinearLayout failedLayout
        , Button failedRetry
        , TextView failedText
        , RecyclerFastScroller fastScroller
        , View infoGroupShadow
        , PlaylistAdvancedRecyclerView playlistList
        , Button playlistEmptyAddTrack
        , ProgressBar progressBar
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.doesntMatter = doesntMatter;
        this.infoGroup = infoGroup;
        this.failedLayout = failedLayout;
        this.failedRetry = failedRetry;
        this.failedText = failedText;
        this.fastScroller = fastScroller;
        this.infoGroupShadow = infoGroupShadow;
        this.playlistList = playlistList;
        this.playlistEmptyAddTrack = playlistEmptyAddTrack;
        this.progressBar = progressBar;
    }
}
