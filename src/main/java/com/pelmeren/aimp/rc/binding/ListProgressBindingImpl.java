/*
 * Maps the list-and-progress layout into three slots and passes the RecyclerView and ProgressBar
 * to AbstractListProgressBinding, keeping the root RelativeLayout in a private field of its own.
 * No variables or observable fields are bound; after invalidateAll schedules the first pass,
 * executeBindings just clears the flags.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelmeren.aimp.rc.R;

public class ListProgressBindingImpl extends AbstractListProgressBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes;
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = null;
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.list, 1);
		sViewsWithIds.put(R.id.progressBar, 2);
	}
	// views
	private final RelativeLayout rootLayout;
	private long dirtyFlags = -1L;

	public ListProgressBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root) {
		this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 3, sIncludes, sViewsWithIds));
	}

	private ListProgressBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
		super(_bindingComponent, _root, 0
			, (RecyclerView) _bindings[1]
			, (ProgressBar) _bindings[2]
		);
		// The root is not a parent field, so it is cast from slot 0 here; Java allows this only
		// after super has returned.
		this.rootLayout = (RelativeLayout) _bindings[0];
		this.rootLayout.setTag(null);
		setRootTag(_root);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// Any nonzero value keeps hasPendingBindings true until executeBindings runs; 0x1 is
			// the single bit this binding uses.
			dirtyFlags = 0x1L;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		return false;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized (this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
	}
}
