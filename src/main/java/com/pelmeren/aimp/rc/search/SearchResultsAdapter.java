/*
 * RecyclerView adapter for search hits, built on ClickableRecyclerAdapter. Each row binds a
 * Track2's title and artist, and every row uses the same R.menu.fragment_search menu, whose items
 * SearchFragment handles. RecyclerView's own create and bind calls and the base class's
 * createHolder and bindHolder hooks all lead to createItemHolder and bindItemHolder. Either path
 * therefore makes and fills a TrackViewHolder.
 */
package com.pelmeren.aimp.rc.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.ClickableRecyclerAdapter;
import com.pelmeren.aimp.rc.binding.AbstractItemSearchBinding;
import com.pelmeren.aimp.rc.model.Track2;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends ClickableRecyclerAdapter {

	private List<Track2> items = new ArrayList<>();

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemHolder((TrackViewHolder) holder, position);
	}

	@Override
	public void bindHolder(ViewHolder holder, int position) {
		bindItemHolder((TrackViewHolder) holder, position);
	}

	@Override
	public ViewHolder createHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override
	protected Object getItem(int position) {
		return getTrack(position);
	}

	public SearchResultsAdapter(Context context) {
		super(context);
	}

	public TrackViewHolder createItemHolder(ViewGroup parent, int viewType) {
		AbstractItemSearchBinding binding = AbstractItemSearchBinding.inflate(LayoutInflater.from(parent.getContext()),
		                                 parent, false);
		return new TrackViewHolder(binding.getRoot(), binding);
	}

	public void bindItemHolder(final TrackViewHolder holder, int position) {
		// The base class binds its part of the row first. The title and subtitle are set after
		// that.
		super.bindHolder(holder, position);
		Track2 track = items.get(position);
		holder.binding.setTitle(track.getTitle());
		holder.binding.setSubtitle(track.getArtist());
	}

	protected Track2 getTrack(int position) {
		return items.get(position);
	}

	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getIndex();
	}

	/**
	 * Keeps the given list itself and rebinds every row. SearchFragment never passes null here.
	 */
	public void setItems(List<Track2> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	protected int getMenuResId(int position) {
		return R.menu.fragment_search;
	}

	public class TrackViewHolder extends ViewHolder {

		/**
		 * Generated binding for the row layout. It is kept so rebinding can set text without
		 * looking up views again.
		 */
		private final AbstractItemSearchBinding binding;

		public TrackViewHolder(View view, AbstractItemSearchBinding binding) {
			super(view);
			this.binding = binding;
		}
	}
}
