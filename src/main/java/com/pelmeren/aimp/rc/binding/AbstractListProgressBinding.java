/*
 * Exposes a RecyclerView and a ProgressBar from a layout that binds no variables, so a subclass
 * only locates the two views and passes them in, and callers drive both directly through these
 * final fields.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

public abstract class AbstractListProgressBinding extends ViewDataBinding {
	public final RecyclerView listView;
	public final ProgressBar progressBar;
	protected AbstractListProgressBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
		, RecyclerView listView
		, ProgressBar progressBar
	) {
		super(_bindingComponent, _root, _localFieldCount);
		this.listView = listView;
		this.progressBar = progressBar;
	}
}
