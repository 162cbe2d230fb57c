/*
 * Playlist adapter that tags each row whose song is in the player queue with its queue position,
 * shown as a bracketed number. calcPositions walks the shared AimpState queue and fills mAmounts
 * keyed by song id, and fillHolder reads that map when binding each row. The extra TextView lives
 * in the QueueViewHolder returned by getViewsHolder and is looked up in initHolder. The
 * constructor builds the map once, so callers must call calcPositions again, or replace the map
 * through setAmounts, after the queue changes.
 */
package com.pelmeren.aimp.rc.fragments.playlists;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.EnqueuedSong;
import com.pelmeren.aimp.rc.aimp.Song;

import java.util.HashMap;

/**
 * Adapter for track queue list.
 *
 */
public class QueueListAdapter extends PlaylistsListAdapter {

    /**
     * Maps a song id to its 1-based position among this list's queued entries; a negative value
     * means the song is queued more than once, and its absolute value is the first position.
     */
    private HashMap<Integer, Integer> mAmounts = new HashMap<>();

    public QueueListAdapter(Context context, SingleListFragment listFragment, AimpState aimpState) {
        super(context, listFragment, aimpState);
        calcPositions();
    }

    public void setAmounts(HashMap<Integer, Integer> amounts) {
        mAmounts = amounts;
        notifyDataSetChanged();
    }

    public HashMap<Integer, Integer> getAmounts() {
        return mAmounts;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_item_playlist_queue;
    }

    @Override
    protected void initHolder(ListViewHolder holder, View convertView) {
        super.initHolder(holder, convertView);
        QueueViewHolder queueHolder = (QueueViewHolder) holder;
        queueHolder.queueNum = (TextView) convertView.findViewById(R.id.track_queue_pos);
    }

    public void calcPositions() {
        mAmounts.clear();

        int qi = 0;
        for (EnqueuedSong qSong : mAimpState.getQueueManager().getQueue()) {
            if (qSong.getPlaylistId() == mListFragment.getListId()) {
                for (int i = 0; i < getCount(); i++) {
                    Song listSong = (Song) getItem(i);
                    if (listSong.getId() == qSong.getId()) {
                        int key = qSong.getId();
                        // Example: if this list's queued ids are 7, 3, 7, then 7 maps to 1 and 3
                        // maps to 2; the second 7 flips 7 to -1, later repeats leave it negative,
                        // and fillHolder shows "[1+]".
                        if (mAmounts.containsKey(key)) {
                            int last = mAmounts.get(key);
                            if (mAmounts.get(key) > 0) {
                                last *= -1;
                                mAmounts.put(key, last);
                            }
                        } else {
                            mAmounts.put(key, qi + 1);
                        }
                        break;
                    }
                }
                // qi counts every queued entry of this list, even ones not found among the rows,
                // so the numbers match positions in the queue.
                qi++;
            }
        }
    }

    @Override
    protected void fillHolder(ListViewHolder holder, int position) {
        super.fillHolder(holder, position);

        QueueViewHolder queueHolder = (QueueViewHolder) holder;

        int itemId = (int) getItemId(position);
        if (mAmounts != null && mAmounts.containsKey(itemId)) {
            int num = mAmounts.get(itemId);
            String numStr;
            if (num < 0) {
                numStr = String.valueOf(Math.abs(num)) + "+";
            } else {
                numStr = String.valueOf(num);
            }

            queueHolder.queueNum.setText("[" + numStr + "]");
            queueHolder.queueNum.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so unqueued rows line up with
            // queued ones.
            queueHolder.queueNum.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected PlaylistsListAdapter.ListViewHolder getViewsHolder() {
        return new QueueViewHolder();
    }

    private static class QueueViewHolder extends ListViewHolder {
        private TextView queueNum;
    }
}
