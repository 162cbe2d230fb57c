/*
 * Holds typed handles to the views of a list screen: a LinearLayout container, a title, a
 * RecyclerView, a progress bar and a text view named nothingFound. It declares no bindable
 * variables, so a subclass only hands in the views it found, and callers show, hide or fill them
 * through these fields directly.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class AbstractListBinding extends ViewDataBinding {
    public final LinearLayout content;
    public final RelativeLayout rootLayout;
    public final RecyclerView list;
    public final TextView nothingFound;
    public final ProgressBar progress;
    public final TextView title;
    /**
     * ListBindingImpl passes 0 for _localFieldCount, as it tracks no observable fields.
     */
    protected AbstractListBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , LinearLayout content
        , RelativeLayout rootLayout
        , RecyclerView list
        , TextView nothingFound
        , ProgressBar progress
        , TextView title
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.content = content;
        this.rootLayout = rootLayout;
        this.list = list;
        this.nothingFound = nothingFound;
        this.progress = progress;
        this.title = title;
    }
}
