/*
 * Holds final handles to a lyrics screen's views: a ScrollView, an error text, a progress bar, and
 * title and body text views. With no bindable variables, callers set text and visibility on these
 * fields themselves after a subclass has found the views and passed them in.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class AbstractLyricsBinding extends ViewDataBinding {
    public final ScrollView activityLyrics;
    public final TextView errorText;
    public final ProgressBar progressBar;
    public final TextView lyricsTitle;
    public final TextView lyricsText;
    protected AbstractLyricsBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , ScrollView activityLyrics
        , TextView errorText
        , ProgressBar progressBar
        , TextView lyricsTitle
        , TextView lyricsText
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.activityLyrics = activityLyrics;
        this.errorText = errorText;
        this.progressBar = progressBar;
        this.lyricsTitle = lyricsTitle;
        this.lyricsText = lyricsText;
    }
}
