/*
 * List adapter that shows the songs of the playlist taken from PlaylistFragment at construction,
 * one row per song with title, artist, duration and an optional queue label. Count, items and ids
 * all read through getListSongs, so they stay consistent with each other. Views are created
 * through the ViewHolderAdapter hooks: initHolder finds the row's text views and may shrink their
 * fonts, and fillHolder writes one song into them. Font shrinking is fixed at construction from
 * the playlists font preference.
 */
package com.pelmeren.aimp.rc.playlists;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.base.ViewHolderAdapter;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

import java.util.List;

public class PlaylistAdapter extends ViewHolderAdapter<PlaylistsViewHolder> {

    /**
     * Sentinel meaning no font reduction; any other value is a pixel amount to subtract.
     */
    public static final int DECREASE_DISABLED = -1;
    private static final String TAG = PlaylistAdapter.class.getSimpleName();
    protected AimpState mAimpState;
    protected Playlist mPlaylist;
    private final int mDecreaseByPx;

    public PlaylistAdapter(Context context, PlaylistFragment playlistFragment,
                           AimpState aimpState) {
        super((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // The 2sp reduction is converted to pixels for the current display density, because
        // setDecreasedFont works in pixels.
        mDecreaseByPx = (Preferences.get().isDecreasePlaylistsFont())
                ? Utils.spToPixels(context.getResources(), 2) : DECREASE_DISABLED;

        mAimpState = aimpState;
        mPlaylist = playlistFragment.getPlaylist();
    }

    @Override
    public int getCount() {
        return getListSongs().size();
    }

    @Override
    public Object getItem(int position) {
        return getListSongs().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the songs' own ids, not list positions.
        return ((Song) getItem(position)).getId();
    }

    /**
     * Returns an item which corresponds to the given index.
     */
    public Song getTranslatedItem(int originalPosition) {
        return (Song) getItem(originalPosition);
    }

    /**
     * In this class positions map to themselves, for example 5 maps to 5, matching
     * getTranslatedItem.
     */
    public int getTranslatedItemPosition(int originalPos) {
        return originalPos;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_item_playlist;
    }

    @Override
    protected PlaylistsViewHolder getViewsHolder() {
        return new PlaylistsViewHolder();
    }

    @Override
    protected void initHolder(PlaylistsViewHolder holder, View view) {
        holder.title = (TextView) view.findViewById(R.id.track_title);
        holder.subtitle = (TextView) view.findViewById(R.id.track_artist);
        holder.length = (TextView) view.findViewById(R.id.track_duration);
        holder.queueNum = (TextView) view.findViewById(R.id.track_queue_pos);
        // The queue label starts hidden; fillHolderWithSong shows it only for queued songs.
        holder.queueNum.setVisibility(View.GONE);
        holder.layout = view;

        if (mDecreaseByPx != DECREASE_DISABLED) {
            setDecreasedFont(holder.title);
            setDecreasedFont(holder.subtitle);
            setDecreasedFont(holder.length);
        }
    }

    @Override
    protected void fillHolder(PlaylistsViewHolder holder, int position) {
        Song song = getListSongs().get(position);
        fillHolderWithSong(holder, song);
    }

    private void setDecreasedFont(TextView textView) {
        // Subtracts from the view's current size: a 42px title with a 6px reduction becomes 36px.
        // Each call shrinks the text again, so it belongs where a view is set up, not where it is
        // refilled.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - mDecreaseByPx);
    }

    protected void fillHolderWithSong(PlaylistsViewHolder holder, Song song) {
        holder.length.setText(song.getFormattedLength());
        holder.title.setText(song.getTitle());
        holder.subtitle.setText(song.getArtist());
        // Both branches set visibility, so if the holder is filled again with an unqueued song it
        // does not keep an earlier song's label.
        if (song.isQueued()) {
            holder.queueNum.setVisibility(View.VISIBLE);
            holder.queueNum.setText(song.getQueueEntry().getQueueLabel());
        } else {
            holder.queueNum.setVisibility(View.GONE);
        }
    }

    protected List<Song> getListSongs() {
        return mPlaylist.getSongs();
    }
}
