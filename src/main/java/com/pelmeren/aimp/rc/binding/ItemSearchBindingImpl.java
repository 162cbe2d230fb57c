/*
 * Binds a title and a subtitle string into two TypefacedTextViews of a search result row. Each
 * setter stores its value, sets a dirty bit under the lock and requests a rebind; executeBindings
 * later takes and clears the bits and writes only the texts whose bits are set. invalidateAll, run
 * from the constructor, marks everything dirty so the first pass writes both texts.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.views.TypefacedTextView;

public class ItemSearchBindingImpl extends AbstractItemSearchBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes;
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = null;
		sViewsWithIds = new SparseIntArray();
		// Only btn_more is found by id, into slot 3; slots 0 to 2 hold the root, title and
		// subtitle views, whose tags are cleared after mapping.
		sViewsWithIds.put(R.id.btn_more, 3);
	}
	// dirty bits: 0x1 title, 0x2 subtitle, 0x4 everything
	private long dirtyFlags = -1L;

	public ItemSearchBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root) {
		this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 4, sIncludes, sViewsWithIds));
	}

	private ItemSearchBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
		super(_bindingComponent, _root, 0
			, (ImageView) _bindings[3]
			, (TypefacedTextView) _bindings[2]
			, (TypefacedTextView) _bindings[1]
			, (FrameLayout) _bindings[0]
		);
		this.subtitleView.setTag(null);
		this.titleView.setTag(null);
		this.rootLayout.setTag(null);
		setRootTag(_root);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// 0x4 alone passes both masks in executeBindings, so both texts are rewritten.
			dirtyFlags = 0x4L;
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

	//setters
	@Override
	public void setTitle(String Title) {
		this.title = Title;
		synchronized (this) {
			dirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(2);
		super.requestRebind();
	}

	@Override
	public void setSubtitle(String Subtitle) {
		this.subtitle = Subtitle;
		synchronized (this) {
			dirtyFlags |= 0x2L;
		}
		notifyPropertyChanged(1);
		super.requestRebind();
	}

	// Variable ids as notified by the setters: 2 title, 1 subtitle.
	@Override
	public boolean setVariable(int variableId, Object variable) {
		// A non-String value throws ClassCastException.
		switch (variableId) {
			case 2:
				setTitle((String) variable);
				return true;
			case 1:
				setSubtitle((String) variable);
				return true;
		}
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
		String stringValueGet = title;
		String subtitleValue = subtitle;

		// 0x6 means subtitle or everything, 0x5 title or everything. Example: after setTitle only,
		// flags are 0x1; 0x1 & 0x6 is 0, so the subtitle is untouched, while 0x1 & 0x5 is 1 and
		// the title is written.
		if ((dirtyFlags & 0x6L) != 0) {
			android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, subtitleValue);
		}
		if ((dirtyFlags & 0x5L) != 0) {
			android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, stringValueGet);
		}
	}
}
