/*
 * Declares the view handles and the two string variables for a search result row laid out by
 * item_search, and creates bindings for that layout. A subclass supplies the setters. The inflate
 * helpers hand the layout to DataBindingUtil, which builds the binding, and cast the result back
 * to this type.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmeren.aimp.rc.views.TypefacedTextView;

public abstract class AbstractItemSearchBinding extends ViewDataBinding {
    public final ImageView btnMore;
    public final TypefacedTextView subtitleView;
    public final TypefacedTextView titleView;
    public final FrameLayout rootLayout;
    // variables
    protected String title;
    /**
     * Kept here so the subclass setters can store the values and a later bind pass can read them;
     * both stay null until set.
     */
    protected String subtitle;
    protected AbstractItemSearchBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , ImageView btnMore
        , TypefacedTextView subtitleView
        , TypefacedTextView titleView
        , FrameLayout rootLayout
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnMore = btnMore;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
        this.rootLayout = rootLayout;
    }

    //setters
    public abstract void setTitle(String title);
    /**
     * In ItemSearchBindingImpl the setter only records the value and schedules a rebind; the text
     * view changes on the next bind pass, not inside the call.
     */
    public abstract void setSubtitle(String subtitle);

    /**
     * Uses the default binding component held by DataBindingUtil.
     */
    public static AbstractItemSearchBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * The cast throws ClassCastException if DataBindingUtil returns a binding of another type for
     * item_search; attachToRoot decides whether the inflated row is added to root.
     */
    public static AbstractItemSearchBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (AbstractItemSearchBinding)android.databinding.DataBindingUtil.inflate(inflater, com.pelmeren.aimp.rc.R.layout.item_search, root, attachToRoot, bindingComponent);
    }
}
