/*
 * Maps the playlist layout into eleven slots and passes ten of them to AbstractPlaylistBinding,
 * keeping the root FrameLayout in a private field. Nine views are looked up by id, two of them by
 * the platform ids android.R.id.list and android.R.id.progress; slot 1, the info group, has no id
 * entry and has its tag cleared like the root. No data is bound: executeBindings only clears the
 * flag that invalidateAll sets.
 */
package com.pelmeren.aimp.rc.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.views.PlaylistAdvancedRecyclerView;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

public class PlaylistBindingImpl extends AbstractPlaylistBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes;
	private static final SparseIntArray sViewsWithIds;

	static {
		sIncludes = null;
		sViewsWithIds = new SparseIntArray();
		// Slots start at 2 because slot 0 is the root and slot 1 the info group, neither listed
		// here.
		sViewsWithIds.put(R.id.doesnt_matter, 2);
		sViewsWithIds.put(android.R.id.list, 3);
		sViewsWithIds.put(R.id.fastscroller, 4);
		sViewsWithIds.put(R.id.playlist_empty_add_track, 5);
		sViewsWithIds.put(R.id.failed, 6);
		sViewsWithIds.put(R.id.failedd_text, 7);
		sViewsWithIds.put(R.id.failed_retry, 8);
		sViewsWithIds.put(android.R.id.progress, 9);
		sViewsWithIds.put(R.id.info_group_shadow, 10);
	}
	// views
	private final FrameLayout rootLayout;
	private long dirtyFlags = -1L;

	public PlaylistBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root) {
		// 11 covers the highest slot used, 10, plus slot 0.
		this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 11, sIncludes, sViewsWithIds));
	}

	private PlaylistBindingImpl(android.databinding.DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
		super(_bindingComponent, _root, 0
			, (View) _bindings[2]
			, (LinearLayout) _bindings[1]
			, (LinearLayout) _bindings[6]
			, (Button) _bindings[8]
			, (TextView) _bindings[7]
			, (RecyclerFastScroller) _bindings[4]
			, (View) _bindings[10]
			, (PlaylistAdvancedRecyclerView) _bindings[3]
			, (Button) _bindings[5]
			, (ProgressBar) _bindings[9]
		);
		// Cleared after super, since infoGroup is a parent field that is set only once the parent
		// constructor returns.
		this.infoGroup.setTag(null);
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
