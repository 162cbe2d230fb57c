/*
 * Supplies the binding for the list layout: it maps the layout's views into six slots, casts each
 * into the matching AbstractListBinding field and then does no further binding work. With no
 * variables and no observable fields, executeBindings only clears the dirty flags, so
 * hasPendingBindings turns false after the first pass and the views are left for callers to drive.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;

public class ListBindingImpl extends AbstractListBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes;
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = null;
		sViewsWithIds = new SparseIntArray();
		// Views with ids take slots 1 to 5; slot 0 is the root, passed as rootLayout.
		sViewsWithIds.put(R.id.progress, 1);
		sViewsWithIds.put(R.id.nothing_found, 2);
		sViewsWithIds.put(R.id.content, 3);
		sViewsWithIds.put(R.id.title, 4);
		sViewsWithIds.put(R.id.list, 5);
	}
	private long dirtyFlags = -1L;

	public ListBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root) {
		this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 6, sIncludes, sViewsWithIds));
	}

	private ListBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
		super(_bindingComponent, _root, 0
			, (LinearLayout) _bindings[3]
			, (RelativeLayout) _bindings[0]
			, (RecyclerView) _bindings[5]
			, (TextView) _bindings[2]
			, (ProgressBar) _bindings[1]
			, (TextView) _bindings[4]
		);
		// Only the root's tag is cleared; the other views are listed by id in sViewsWithIds.
		this.rootLayout.setTag(null);
		setRootTag(_root);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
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
		// No variables exist, so every id is refused.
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
