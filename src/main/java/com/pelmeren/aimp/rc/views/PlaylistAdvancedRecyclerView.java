/*
 * Recycler view whose emptiness test can come from a separately supplied PlaylistsAdapter instead
 * of the attached adapter's item count.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelmeren.aimp.rc.playlists.grouping.PlaylistsAdapter;

public class PlaylistAdvancedRecyclerView extends AdvancedRecyclerView {
    private PlaylistsAdapter playlistAdapter;

    public PlaylistAdvancedRecyclerView(Context context) {
        super(context);
    }

    public PlaylistAdvancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaylistAdvancedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean hasItems() {
        return playlistAdapter != null ? !playlistAdapter.isEmpty2() : super.hasItems();
    }

    public void setOriginalAdapter(PlaylistsAdapter adapter) {
        // Storing the adapter does not refresh visibility; the new test applies on the next
        // adapter event or state change.
        playlistAdapter = adapter;
    }
}
