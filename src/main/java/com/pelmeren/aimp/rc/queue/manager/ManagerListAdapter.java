/*
 * Adapter over a list of songs for the queue manager screen. It keeps the list reference it is
 * given, and notifyWith swaps that reference and redraws. The row id is the song id, which
 * ManagerFragment uses to find repeated entries of one song. Row views are built and reused by
 * ViewHolderAdapter through getLayoutId, getViewsHolder, initHolder and fillHolder.
 */
package com.pelmeren.aimp.rc.queue.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.base.ViewHolderAdapter;

import java.util.List;

class ManagerListAdapter extends ViewHolderAdapter<ManagerListViewHolder> {

	private List<Song> mQueue;

    public ManagerListAdapter(Context context, List<Song> queue, AimpState aimpState) {

        super((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mQueue = queue;
	}

	public void notifyWith(List<Song> queue) {

        mQueue = queue;
		notifyDataSetChanged();
	}
	
	public List<Song> getQueue() {
		// Returns the adapter's own list, which ManagerFragment reorders in place.
		return mQueue;
	}

	@Override
	public int getCount() {
        return mQueue.size();
	}

	@Override
	public Object getItem(int position) {
        return mQueue.get(position);
	}

	@Override
	public long getItemId(int position) {
        // Repeated entries of one song share this id.
        return ((Song) getItem(position)).getId();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.list_item_queue;
	}

    @Override
    protected ManagerListViewHolder getViewsHolder() {
        return new ManagerListViewHolder();
    }

    @Override
    protected void initHolder(ManagerListViewHolder holder, View convertView) {

        holder.textTitle = (TextView) convertView.findViewById(R.id.track_title);
        holder.textArtist = (TextView) convertView.findViewById(R.id.track_artist);
        holder.textNum = (TextView) convertView.findViewById(R.id.track_queue_pos);
        ((RelativeLayout.LayoutParams) holder.textNum.getLayoutParams())
                .addRule(RelativeLayout.ALIGN_LEFT, R.id.track_duration);
        holder.textDuration = (TextView) convertView.findViewById(R.id.track_duration);
    }

    @Override
    protected void fillHolder(ManagerListViewHolder holder, int position) {

        Song song = mQueue.get(position);

        holder.textTitle.setText(song.getTitle());
        holder.textArtist.setText(song.getArtist());

        // The label is one-based and comes from the row position; position 0 shows "[1]".
        holder.textNum.setText(String.format("[%d]", position + 1));

        holder.textDuration.setText(song.getFormattedLength());
    }
}
