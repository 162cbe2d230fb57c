/*
 * Maps the search layout into seven slots and casts them into the fields of AbstractSearchBinding,
 * with slot 0 as rootLayout. No variables or observable fields are bound, so executeBindings only
 * clears the flag that invalidateAll sets at construction, and callers work with the EditText,
 * icons and RecyclerView directly.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelmeren.aimp.rc.R;

public class SearchBindingImpl extends AbstractSearchBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes;
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = null;
		sViewsWithIds = new SparseIntArray();
		// Slots 1 to 6 are found by id; these numbers decide which cast in the constructor
		// receives which view.
		sViewsWithIds.put(R.id.content_root, 1);
		sViewsWithIds.put(R.id.search_edit_group, 2);
		sViewsWithIds.put(R.id.search_close, 3);
		sViewsWithIds.put(R.id.search_edit, 4);
		sViewsWithIds.put(R.id.search_erase, 5);
		sViewsWithIds.put(R.id.search_list, 6);
	}
	private long dirtyFlags = -1L;

	public SearchBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root) {
		this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 7, sIncludes, sViewsWithIds));
	}

	private SearchBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
		// Order follows the parent's parameters: slot 1, then 3, 4, 2, 5, 6 and 0; three
		// RelativeLayouts share a type, so a wrong slot still compiles.
		super(_bindingComponent, _root, 0
			, (RelativeLayout) _bindings[1]
			, (ImageView) _bindings[3]
			, (EditText) _bindings[4]
			, (RelativeLayout) _bindings[2]
			, (ImageView) _bindings[5]
			, (RecyclerView) _bindings[6]
			, (RelativeLayout) _bindings[0]
		);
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
