/*
 * Feeds the groups built by PlaylistGrouper into an expandable RecyclerView from the
 * advrecyclerview library: each PlaylistGroup becomes a header row and each TrackRef a child row,
 * resolved against the current Playlist when bound. A RecyclerViewExpandableItemManager holds
 * which groups are expanded and converts flat adapter positions into packed group and child
 * positions, which click handling and getTrack rely on. Without grouping there is a single
 * zero-height header. Row highlighting depends on the playback store, the queue position and the
 * mode. The rating column follows an app setting the adapter listens to until unregisterListener()
 * is called.
 */
package com.pelmeren.aimp.rc.playlists.grouping;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.playlists.PlaylistDivision;
import com.pelmeren.aimp.rc.playlists.PlaylistItemsFragment;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.views.RatingBar;

import java.util.List;

/**
 * Handles interaction between grouped playlist items and UI.
 */
public class PlaylistsAdapter extends AbstractExpandableItemAdapter<PlaylistsAdapter.HeaderViewHolder, PlaylistsAdapter.TrackViewHolder> implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Called on a header long press with the group at that position, the pressed view and the
     * group index.
     */
    public interface HeaderLongClickListener {
        void onHeaderLongClick(PlaylistGroup group, View view, int groupPosition);
    }

    public interface ItemClickListener {
        /**
         * Both callbacks get the resolved track and the flat adapter position of the row, not the
         * track's playlist index.
         */
        void onItemClick(Track2 track, View view, int position);

        void onItemLongClick(Track2 track, View view, int position);
    }

    /**
     * Selects the highlight rule in updateTrackState: Playlist marks the playing or queued track,
     * and Queue marks every track that has an owner.
     */
    public enum PlaylistMode {
        Playlist, Queue
    }

    protected class HeaderViewHolder extends AbstractExpandableItemViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView headerText;
        public TextView headerNum;
        public ImageView stateIndicator;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) Utils.findViewById(itemView, R.id.header_text);
            headerNum = (TextView) Utils.findViewById(itemView, R.id.header_num);
            stateIndicator = (ImageView) Utils.findViewById(itemView, R.id.state_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Header clicks toggle the group's expanded state through the shared manager.
            int position = getGroupPosition();
            if (expandState.isGroupExpanded(position)) {
                expandState.collapseGroup(position);
            } else {
                expandState.expandGroup(position);
            }
        }

        protected int getGroupPosition() {
            // The adapter position counts header and child rows together; the manager turns it
            // into a packed value from which the group index is taken.
            long packed = expandState.getExpandablePosition(getAdapterPosition());
            return RecyclerViewExpandableItemManager.getPackedPositionGroup(packed);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getGroupPosition();
            if (headerLongClickListener != null) {
                headerLongClickListener.onHeaderLongClick(groups.get(position), v, position);
            }
            // Returning true consumes the long press even when no listener is set, so it does not
            // also fire a click.
            return true;
        }
    }

    public class TrackViewHolder extends AbstractExpandableItemViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView artistView;
        public TextView durationView;
        public TextView queuePosView;
        public RatingBar ratingBar;

        public TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) Utils.findViewById(itemView, R.id.track_title);
            artistView = (TextView) Utils.findViewById(itemView, R.id.track_artist);
            durationView = (TextView) Utils.findViewById(itemView, R.id.track_duration);
            queuePosView = (TextView) Utils.findViewById(itemView, R.id.track_queue_pos);
            ratingBar = (RatingBar) Utils.findViewById(itemView, R.id.track_ratingbar);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int position = getAdapterPosition();
                clickListener.onItemClick(getTrack(position), v, position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null) {
                int position = getAdapterPosition();
                clickListener.onItemLongClick(getTrack(position), v, position);
            }
            return true;
        }
    }

    /**
     * Kept as passed in and returned by getGroups, not copied; rows are bound straight from this
     * list.
     */
    private List<PlaylistGroup> groups;
    protected Playlist playlist;
    private PlaylistDivision playlistFilter;
    private RecyclerViewExpandableItemManager expandState;
    protected PlaybackState2 playlistStore;
    /**
     * Playlist index of a queued track to highlight in Playlist mode; 0 or less means none.
     * updateTrackState resets it to 0 once getPlayMode() reports the same index.
     */
    private int queuePosition;
    private ItemClickListener clickListener;
    private HeaderLongClickListener headerLongClickListener;
    protected boolean showRatings;
    private final String noCategoryName;
    /**
     * Two scaled pixels converted to device pixels, subtracted from each row's text size when the
     * smaller-font setting is on.
     */
    private final int textSizeDelta;
    private PlaylistMode mode;
    private Context context;
    /**
     * Cache for getItemIdForTrack: the packed position last found and the playlist index it was
     * found for.
     */
    private long cachedId;
    private int cachedPosition;


    /**
     * The four library callbacks only delegate to the public bind and create methods below.
     */
    @Override
    public void onBindGroupViewHolder(HeaderViewHolder holder, int groupPosition, int viewType) {
        bindHeader(holder, groupPosition, viewType);

    }

    @Override
    public void onBindChildViewHolder(TrackViewHolder holder, int groupPosition, int childPosition, int viewType) {
        bindItem(holder, groupPosition, childPosition, viewType);
    }

    @Override
    public HeaderViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return createHeaderHolder(parent, viewType);
    }

    @Override
    public TrackViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Registers itself with AppSettings here, so the owner must call unregisterListener() when
     * done. Stable ids come from getGroupId and getChildId.
     */
    public PlaylistsAdapter(Context context, PlaylistItemsFragment fragment, PlaylistDivision playlistGroupBy, RecyclerViewExpandableItemManager state,
            PlaybackState2 storage, List<PlaylistGroup> groups) {
        this.context = context;
        textSizeDelta = Utils.spToPx(context.getResources(), 2);
        expandState = state;
        playlistStore = storage;
        playlist = fragment.getPlaylist();
        this.groups = groups;
        showRatings = AppSettings.getInstance().isRatingPlaylists();
        AppSettings.getInstance().registerChangeListener(this);
        mode = PlaylistMode.Playlist;
        noCategoryName = context.getString(R.string.playlist_no_category);
        playlistFilter = playlistGroupBy;
        setHasStableIds(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(context.getString(R.string.key_rating_playlists))) {
            // Defaults to true when the key has no value; the change rebinds all rows.
            setShowRatings(sharedPreferences.getBoolean(key, true));
        }
    }

    /**
     * True for a playlist with no tracks in either layout: ungrouped, it still has the one
     * empty-named group with no children, and grouped, it has no groups at all. Since && binds
     * tighter than ||, the groupCount == 0 test stands alone.
     */
    public boolean isEmpty2() {
        int groupCount = getGroupCount();
        return playlistFilter == PlaylistDivision.NONE && groupCount == 1 && getChildCount(0) == 0 || groupCount == 0;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Ids are the positions themselves: group i has id i, and each child's id is its index within
     * its group.
     */
    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public int getChildCount(int groupPosition) {
        return groups.get(groupPosition).getTracks().size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public HeaderViewHolder createHeaderHolder(final ViewGroup parent, final int viewType) {
        View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.separator_playlist, parent, false);
        // Without grouping, the single header is shrunk to zero height so only track rows show.
        if (playlistFilter == PlaylistDivision.NONE) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height = 0;
            header.setLayoutParams(params);
        }
        return new HeaderViewHolder(header);
    }

    public TrackViewHolder createItemHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_playlist, parent, false);
        TrackViewHolder holder = new TrackViewHolder(view);
        // Hidden here; fillTrackView later switches it to visible or invisible for each track.
        holder.queuePosView.setVisibility(View.GONE);
        // Font and line settings are read when a holder is created, so a change reaches only
        // holders created afterwards.
        if (AppSettings.getInstance().isPlaylistsDecreaseFont()) {
            shrinkText(holder.titleView);
            shrinkText(holder.artistView);
            shrinkText(holder.durationView);
        }
        if (!AppSettings.getInstance().isPlaylistsSingleLine()) {
            // Lifts any line limit from the layout so long titles and artists wrap.
            holder.titleView.setMaxLines(Integer.MAX_VALUE);
            holder.artistView.setMaxLines(Integer.MAX_VALUE);
        }
        return holder;
    }

    public void bindHeader(HeaderViewHolder holder, int groupPosition, int viewType) {
        PlaylistGroup group = groups.get(groupPosition);
        // The ungrouped group, and any group whose key is the empty string, shows the no-category
        // label.
        if (!group.getName().isEmpty()) {
            holder.headerText.setText(group.getName());
        } else {
            holder.headerText.setText(noCategoryName);
        }
        holder.headerNum.setText(String.valueOf(group.getCount()));
        boolean expanded = expandState.isGroupExpanded(groupPosition);
        // The chevron points up for an expanded group and down for a collapsed one.
        holder.stateIndicator.setImageResource(expanded ? R.drawable.chevron_up : R.drawable.chevron_down);
    }

    public void bindItem(final TrackViewHolder holder, final int groupPosition, final int childPosition, final int viewType) {
        PlaylistGroup group = groups.get(groupPosition);
        TrackRef trackRef = group.getTracks().get(childPosition);
        // Resolved against the playlist currently set, which setPlaylist can replace after the
        // groups were built.
        Track2 track = trackRef.resolveTrack(playlist);
        bindTrack(holder, track, trackRef.getNumber());
        holder.artistView.setText(track.getArtist());
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(HeaderViewHolder holder, int groupPosition, int childPosition, int viewType, boolean isExpanding) {
        // Expanding or collapsing is allowed only when tracks are grouped.
        return playlistFilter != PlaylistDivision.NONE;
    }

    public void unregisterListener() {
        AppSettings.getInstance().unregisterChangeListener(this);
    }

    /**
     * Each setter that changes what rows show rebinds every row with notifyDataSetChanged.
     */
    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
        notifyDataSetChanged();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setMode(PlaylistMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }
    }

    public void setHeaderLongClickListener(HeaderLongClickListener headerLongClickListener) {
        this.headerLongClickListener = headerLongClickListener;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setShowRatings(boolean value) {
        showRatings = value;
        notifyDataSetChanged();
    }

    public List<PlaylistGroup> getGroups() {
        return groups;
    }

    /**
     * Takes a flat adapter position; a header row has no child position, so it yields null rather
     * than a track.
     */
    public Track2 getTrack(int adapterPosition) {
        long packed = expandState.getExpandablePosition(adapterPosition);
        final int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(packed);
        final int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(packed);
        if (childPosition == RecyclerView.NO_POSITION) {
            return null;
        }
        return getTrackAt(groupPosition, childPosition);
    }

    /**
     * Maps a playlist index to the packed group and child position of its row, or -1 when no row
     * has it. The cached id is reused only after a hit for an index above 0, and only while the
     * row at that packed spot still resolves to the requested index. Otherwise findTrackId scans
     * all rows and caches any hit.
     */
    public long getItemIdForTrack(final int trackPosition) {
        if (cachedPosition > 0 && getTrackAt(RecyclerViewExpandableItemManager.getPackedPositionGroup(cachedId), RecyclerViewExpandableItemManager.getPackedPositionChild(cachedId)).getIndex() == trackPosition) {
            return cachedId;
        }
        long result = findTrackId(trackPosition);
        if (result >= 0) {
            cachedPosition = trackPosition;
            cachedId = result;
        }
        return result;
    }

    protected Track2 getTrackAt(int groupPosition, int childPosition) {
        PlaylistGroup group = groups.get(groupPosition);
        TrackRef ref = group.getTracks().get(childPosition);
        return ref.resolveTrack(playlist);
    }

    /**
     * Tracks not marked favorite are drawn at 60% opacity, favorites fully opaque.
     */
    protected void bindTrack(TrackViewHolder holder, Track2 track, int num) {
        fillTrackView(holder, track, num);
        updateTrackState(holder, track);
        holder.itemView.setAlpha(track.isFavorite() ? 1.0f : 0.6f);
    }

    protected void fillTrackView(TrackViewHolder holder, Track2 track, int num) {
        holder.durationView.setText(track.getDurationText());
        String title;
        if (AppSettings.getInstance().isTrackNumbersEnabled()) {
            // num is the 1-based position in sorted order taken from TrackRef, so the third row
            // overall shows 3. before its title, whatever its playlist index.
            title = num + ". " + track.getTitle();
        } else {
            title = track.getTitle();
        }
        holder.titleView.setText(title);
        holder.artistView.setText(track.getArtist());

        // A track with an owner shows the owner's description; otherwise the view becomes
        // INVISIBLE, which keeps its space, unlike the GONE set at creation.
        if (track.hasOwner()) {
            holder.queuePosView.setVisibility(View.VISIBLE);
            holder.queuePosView.setText(track.getOwner().describe());
        } else {
            holder.queuePosView.setVisibility(View.INVISIBLE);
        }

        // Ratings are hidden for radio tracks and when the setting is off; the value shown is the
        // track number field.
        boolean show = showRatings && !track.isRadio();
        holder.ratingBar.setVisibility(Utils.toVisibility(show));
        if (show) {
            holder.ratingBar.setRating(track.getTrackNumber());
        }
    }

    /**
     * In Playlist mode with queuePosition 0 or less, the row whose index equals getPlayMode() is
     * activated while the store is available; with queuePosition set, only that index is. For
     * example, queuePosition 5 and getPlayMode() 3 activate row 5, not row 3. Once getPlayMode()
     * returns 5, the next bound row resets queuePosition to 0 after its own state is computed, so
     * highlighting falls back to the play-mode match. In Queue mode, every track with an owner is
     * activated.
     */
    protected void updateTrackState(final TrackViewHolder holder, final Track2 track) {
        int index = track.getIndex();
        boolean newState = index == playlistStore.getPlayMode() && !playlistStore.isUnavailable();
        boolean isActivated = mode == PlaylistMode.Playlist && (queuePosition <= 0 && newState || queuePosition == index)
                || mode == PlaylistMode.Queue && track.hasOwner();
        if (queuePosition == playlistStore.getPlayMode()) {
            queuePosition = 0;
        }
        holder.itemView.setActivated(isActivated);
    }

    /**
     * Linear search through all loaded tracks.
     *
     * @return id or -1 if not found
     */
    private long findTrackId(int index) {
        // Visits groups and children in display order, so the first row with the index wins; every
        // ref is resolved, so the cost grows with playlist size.
        int groupCounter = 0;
        for (PlaylistGroup group : groups) {
            int childCounter = 0;
            for (TrackRef ref : group.getTracks()) {
                Track2 track = ref.resolveTrack(playlist);
                if (track.getIndex() == index) {
                    return RecyclerViewExpandableItemManager.getPackedPositionForChild(groupCounter, childCounter);
                }
                ++childCounter;
            }
            ++groupCounter;
        }
        return -1;
    }

    private void shrinkText(TextView textView) {
        // getTextSize() is in pixels, so the new size is set in pixels too; for example, 16px with
        // a delta of 4px becomes 12px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - textSizeDelta);
    }
}
