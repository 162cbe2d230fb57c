/*
 * Lists the playlist matches found for one favorite and reports the one the user taps. Each row
 * shows the name of the playlist the match sits in, looked up from the app's playlist store. A
 * click on a row passes that row's Track2 to the ChooserListener given at construction.
 */
package com.pelmeren.aimp.rc.favorites;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.List;

public class ChooserAdapter extends RecyclerView.Adapter {

	private List<Track2> songs;
	private final ChooserListener listener;

	public ChooserAdapter(List<Track2> songs, ChooserListener listener) {
		this.songs = songs;
		this.listener = listener;
	}

	@Override
	public ChooserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Inflated with attachToRoot false, because RecyclerView attaches the row itself.
		View view = inflater.inflate(R.layout.list_item_fav_chooser, parent, false);

		return new ChooserViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The label is the name of the playlist the track was found in (a search hit's position
		// holds its playlist id).
		int trackIndex = songs.get(position).getPosition();
		String title = AppContext.getPlaylistStore().getPlaylist(trackIndex).getName();
		ChooserViewHolder viewHolder = (ChooserViewHolder) holder;
		viewHolder.label.setText(title);
	}

	@Override
	public int getItemCount() {
		return songs.size();
	}

	public class ChooserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public final TextView label;

		public ChooserViewHolder(View view) {
			super(view);
			label = (TextView) Utils.findViewById(view, android.R.id.text1);
			// Each row view sends its clicks to its own holder, which maps them back to the row's
			// current adapter position.
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// With no listener, taps are ignored.
			if (listener != null) {
				listener.onSongChosen(songs.get(getAdapterPosition()));
			}
		}
	}

	public interface ChooserListener {
		void onSongChosen(Track2 model);
	}
}
