/*
 * Adapter for one page's song list: each call reads the songs of the list whose index the owning
 * SingleListFragment reports, straight from AimpState, so rows follow the current state and no
 * copy of the songs is held. Rows use a view holder kept in the row's tag, and the protected hooks
 * for layout, holder creation, view lookup and binding let a subclass change the row without
 * rewriting getView.
 */
package com.pelmeren.aimp.rc.fragments.playlists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.Song;

import java.util.ArrayList;

public class PlaylistsListAdapter extends BaseAdapter {
    private static final String TAG = PlaylistsListAdapter.class.getSimpleName();

    protected LayoutInflater mInflater;
    /**
     * The list index is read from this fragment on every call and never stored, so the adapter
     * follows any change to the fragment's index.
     */
    protected SingleListFragment mListFragment;
    protected AimpState mAimpState;

    public PlaylistsListAdapter(Context cx, SingleListFragment listFragment, AimpState aimpState) {
        mListFragment = listFragment;
        mAimpState = aimpState;
        mInflater = (LayoutInflater) cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected static class ListViewHolder {
        TextView length;
        TextView title;
        TextView subtitle;
    }

    protected int getLayoutId() { return R.layout.list_item_playlist; }
    protected ListViewHolder getViewsHolder() { return new ListViewHolder(); }
    protected void initHolder(ListViewHolder holder, final View view) {
        holder.title = (TextView) view.findViewById(R.id.track_title);
        holder.subtitle = (TextView) view.findViewById(R.id.track_artist);
        holder.length = (TextView) view.findViewById(R.id.track_duration);
    }
    /**
     * The song list is fetched once for each row bound; position must be below getCount, or get
     * throws.
     */
    protected void fillHolder(ListViewHolder holder, int position) {
        ArrayList<Song> songs = mAimpState.getSongsFromList(mListFragment.getListIndex());
        holder.length.setText(songs.get(position).getFormattedLength());
        holder.title.setText(songs.get(position).getTitle());
        holder.subtitle.setText(songs.get(position).getArtist());
    }

    @Override
    public View getView(int postition, View convertView, ViewGroup parent) {
        final ListViewHolder holder;
        // A new row is inflated with no parent, given a fresh holder in its tag, and its views are
        // looked up once; a recycled row reuses the holder from its tag.
        if (convertView == null) {
            holder = getViewsHolder();
            convertView = mInflater.inflate(getLayoutId(), null);
            convertView.setTag(holder);
            initHolder(holder, convertView);
        } else holder = (ListViewHolder) convertView.getTag();

        fillHolder(holder, postition);

        return convertView;
    }

    @Override
    public int getCount() {
        return mAimpState.getSongsFromList(mListFragment.getListIndex()).size();
    }
    @Override
    public Object getItem(int position) {
        return mAimpState.getSongsFromList(mListFragment.getListIndex()).get(position);
    }
    @Override
    public long getItemId(int position) {
        // Row ids are the songs' ids, which is the id QueueEditor passes to the queue add and
        // remove calls.
        return ((Song) getItem(position)).getId();
    }
}
