/*
 * Maps the lyrics layout into six slots and hands five of them to AbstractLyricsBinding, keeping
 * the root FrameLayout privately. Nothing is bound from data: setVariable refuses all ids,
 * onFieldChange reports nothing, and executeBindings only clears the flag set by invalidateAll, so
 * text and visibility are left to callers.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;

public class LyricsBindingImpl extends AbstractLyricsBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes;
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = null;
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.error_text, 1);
		sViewsWithIds.put(R.id.lyrics_progressbar, 2);
		sViewsWithIds.put(R.id.activity_lyrics, 3);
		sViewsWithIds.put(R.id.lyrics_title, 4);
		sViewsWithIds.put(R.id.lyrics_text, 5);
	}
	// views
	private final FrameLayout rootLayout;
	private long dirtyFlags = -1L;

	public LyricsBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root) {
		this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 6, sIncludes, sViewsWithIds));
	}

	private LyricsBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
		// Arguments follow the parent's parameter order, not slot order: the ScrollView in slot 3
		// goes first, then slots 1, 2, 4 and 5; three are TextViews, so a misordered slot still
		// compiles.
		super(_bindingComponent, _root, 0
			, (ScrollView) _bindings[3]
			, (TextView) _bindings[1]
			, (ProgressBar) _bindings[2]
			, (TextView) _bindings[4]
			, (TextView) _bindings[5]
		);
		// Slot 0 is the root, the only view whose tag is cleared.
		this.rootLayout = (FrameLayout) _bindings[0];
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
