/*
 * Collects the views of a search screen: an outer root, a content root, an edit group, the
 * EditText, close and erase icons, and the RecyclerView for results. The layout binds no
 * variables, so callers attach listeners and adapters to these fields directly once a subclass has
 * passed in the found views.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class AbstractSearchBinding extends ViewDataBinding {
    public final RelativeLayout contentRoot;
    public final ImageView searchClose;
    public final EditText searchEdit;
    public final RelativeLayout searchEditGroup;
    public final ImageView searchErase;
    public final RecyclerView searchList;
    public final RelativeLayout rootLayout;
    /**
     * Three parameters are RelativeLayouts; keep their order, as a swap would still compile.
     */
    protected AbstractSearchBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , RelativeLayout contentRoot
        , ImageView searchClose
        , EditText searchEdit
        , RelativeLayout searchEditGroup
        , ImageView searchErase
        , RecyclerView searchList
        , RelativeLayout rootLayout
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentRoot = contentRoot;
        this.searchClose = searchClose;
        this.searchEdit = searchEdit;
        this.searchEditGroup = searchEditGroup;
        this.searchErase = searchErase;
        this.searchList = searchList;
        this.rootLayout = rootLayout;
    }
}
