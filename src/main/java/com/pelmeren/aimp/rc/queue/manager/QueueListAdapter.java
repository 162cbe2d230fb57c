/*
 * Binds a list of tracks to queue rows through the LayoutAdapter hooks. createItem, bindView and
 * bindItem pass the work to the holder methods, which subclasses can override. A row shows title,
 * artist, duration and a 1-based position label. The track list is held by reference, and
 * setTracks swaps it and refreshes the list.
 */
package com.pelmeren.aimp.rc.queue.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.Item;
import com.pelmeren.aimp.rc.base.LayoutAdapter;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.List;

class QueueListAdapter extends LayoutAdapter {
    /**
     * This can be the very list owned by QueueState, so in-place changes made elsewhere show up
     * here after notifyDataSetChanged.
     */
    private List<? extends Track2> tracks;

    public QueueListAdapter(Context context, List<? extends Track2> tracks) {
        super((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.tracks = tracks;
    }

    /**
     * Callers that change the current list in place must call notifyDataSetChanged themselves.
     * This method only notifies when the list is replaced.
     */
    public void setTracks(List<? extends Track2> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    public List<? extends Track2> getTracks() {
        return tracks;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int index) {
        return tracks.get(index);
    }

    /**
     * The id is the track index, not the row position. Several queue entries of the same track
     * therefore share one id, and the fragment relies on this to find them.
     */
    @Override
    public long getItemId(int index) {
        return ((Track2)getItem(index)).getIndex();
    }

    @Override
    protected Item createItem() {
        return createHolder();
    }

    @Override
    protected void bindView(Item item, View view) {
        initViews((TrackViewHolder)item, view);
    }

    @Override
    protected void bindItem(Item item, int position) {
        bindTrack((TrackViewHolder)item, position);
    }

    protected TrackViewHolder createHolder() {
        return new TrackViewHolder();
    }

    /**
     * Caches the row's four TextViews once per inflated view, so bindTrack can reuse them without
     * looking them up again.
     */
    protected void initViews(TrackViewHolder holder, View parent) {
        holder.title = Utils.findViewById(parent, R.id.track_title);
        holder.artist = Utils.findViewById(parent, R.id.track_artist);
        holder.queuePosition = Utils.findViewById(parent, R.id.track_queue_pos);
        holder.duration = Utils.findViewById(parent, R.id.track_duration);
    }

    protected void bindTrack(TrackViewHolder holder, int position) {
        Track2 track = tracks.get(position);
        holder.title.setText(track.getTitle());
        holder.artist.setText(track.getArtist());
        // The label counts from 1, so position 0 shows "[1]".
        holder.queuePosition.setText(String.format("[%d]", position + 1));
        holder.duration.setText(track.getDurationText());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_item_queue;
    }
}
