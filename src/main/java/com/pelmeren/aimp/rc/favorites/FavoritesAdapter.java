/*
 * Binds the favorites list to rows showing artist and title, on top of ClickableRecyclerAdapter.
 * RecyclerView's own create and bind callbacks are routed to createHolder and bindFavoriteHolder,
 * so both paths produce the same row. The adapter keeps the list it is given rather than a copy,
 * and removeAt and replaceFavorites change what it shows.
 */
package com.pelmeren.aimp.rc.favorites;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.ClickableRecyclerAdapter;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.List;

public class FavoritesAdapter extends ClickableRecyclerAdapter {

	private List<FavoriteSong> favorites;

	public FavoritesAdapter(List<FavoriteSong> favorites, Context context) {
		super(context);
		this.favorites = favorites;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the favorites' database row ids.
		return favorites.get(position).getId();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindFavoriteHolder((FavoriteViewHolder) holder, position);
	}

	@Override
	public FavoriteViewHolder createHolder(ViewGroup parent, int viewType) {

		View v = Utils.inflateViewInGroup(context, R.layout.list_item_favs, parent);
		return new FavoriteViewHolder(v);
	}

	@Override
	public void bindHolder(ViewHolder holder, int position) {
		bindFavoriteHolder((FavoriteViewHolder) holder, position);
	}

	public void bindFavoriteHolder(FavoriteViewHolder holder, int position) {
		// Base-class binding runs first, then the row's text is filled in.
		super.bindHolder(holder, position);
		FavoriteSong favorite = favorites.get(position);
		holder.artistView.setText(favorite.getArtist());
		holder.titleView.setText(favorite.getTitle());
	}

	@Override
	public int getItemCount() {
		return favorites.size();
	}

	public void removeAt(int position) {
		// The list must shrink before notifyItemRemoved, because RecyclerView reads getItemCount
		// when it processes the removal; rows after it shift down by one.
		favorites.remove(position);
		notifyItemRemoved(position);
	}

	public void replaceFavorites(List<FavoriteSong> newFavorites) {
		favorites = newFavorites;
		notifyDataSetChanged();
	}

	public class FavoriteViewHolder extends ViewHolder {

		public final TextView artistView;
		public final TextView titleView;

		public FavoriteViewHolder(View v) {
			super(v);
			artistView = (TextView) Utils.findViewById(v, R.id.track_artist);
			titleView = (TextView) Utils.findViewById(v, R.id.track_title);
		}
	}

	protected FavoriteSong getFavorite(int position) {
		return favorites.get(position);
	}

	@Override
	protected Object getItem(int position) {
		return getFavorite(position);
	}

	@Override
	protected int getMenuResId(int position) {
		// Every row offers the same action menu, whatever its position.
		return R.menu.favs_actions;
	}
}
