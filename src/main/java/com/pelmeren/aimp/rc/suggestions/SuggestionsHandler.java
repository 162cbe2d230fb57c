/*
 * Connects a menu search action to the suggestion provider and to playback queueing. handle builds
 * a handler and attaches it, binding the SearchView to the activity's searchable configuration and
 * listening for the item to expand. On expansion it installs an adapter that queries the provider
 * in the background and shows a match-count header above the results, labelling each result with
 * its playlist title. Tapping a result saves the query and passes the playlist and song indices to
 * the SearchHandler. A row's enqueue button asks the remote controller to queue the track, then
 * mirrors the change in local state.
 */
package com.pelmeren.aimp.rc.suggestions;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.SearchView.OnSuggestionListener;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.aimp.storage.location.FullTrackLocationInfo;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.interfaces.SearchHandler;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;

import java.util.ArrayList;

public class SuggestionsHandler implements OnActionExpandListener, OnSuggestionListener,
        OnClickListener {

    /**
     * Preference key for the query saved on the last suggestion click and restored on the next
     * expansion.
     */
    private static final String LAST_QUERY = "last_search_query";
    private SearchView mSearchView;
    private MenuItem mSearchItem;
    private Activity mActivity;
    private SearchHandler mSearchHandler;
    private CustomSuggestionsAdapter mSuggestionsAdapter;
    private Indicatable mIndicatableActivity;
    private AimpState mAimpState;
    private Controller mControl;

    public static void handle(final AimpState aimpState, final Controller control,
            final MenuItem searchItem, final Activity activity, final SearchHandler handler) {
        SuggestionsHandler result = new SuggestionsHandler(aimpState, control, searchItem,
                activity, handler);
        result.attach();
    }

    private SuggestionsHandler(final AimpState aimpState, final Controller control,
            final MenuItem searchItem, final Activity activity, final SearchHandler handler) {
        mAimpState = aimpState;
        mControl = control;
        mSearchItem = searchItem;
        mActivity = activity;
        mSearchView = (SearchView) mSearchItem.getActionView();
        // Activities that are not Indicatable pass null to the result listeners.
        mIndicatableActivity = activity instanceof Indicatable ? (Indicatable) activity : null;
        mSearchHandler = handler;
    }

    private String getLastQuery() {
        SharedPreferences sharedPrefs = Utils.getPrefs(mActivity);
        String result = sharedPrefs.getString(LAST_QUERY, "");
        return result;
    }

    @Override
    public void onClick(final View v) {
        // The tag is the FullTrackLocationInfo set on this enqueue button in getAdapterView.
        final FullTrackLocationInfo info = (FullTrackLocationInfo) v.getTag();
        final Song song = mAimpState.getSong(info.getListIndex(), info.getIndex());
        int trackId = song.getId();
        // The local queue, the QUEUE_CHANGED broadcast and the toast are updated only inside
        // onResult, after the remote call reports back.
        mControl.queueAdd(trackId, new OnResultListener<Void>(mActivity, mIndicatableActivity) {
            @Override
            public void onResult(final Void object) {
                // The local queue stores the playlist's id, looked up by index, with the song's
                // index in that playlist.
                mAimpState.getQueueManager().enqueueTrack(song,
                        mAimpState.getPlaylists().get(info.getListIndex()).getId(), info.getIndex());
                Utils.sendBroadcast(new Intent("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"), mActivity);
                Toast.makeText(mActivity, mActivity.getString(R.string.queue_track_added),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        // Title and artist columns fill text1 and text2; the adapter starts with no cursor and
        // gets one when filtering runs its background query.
        String[] from = {SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2};
        int[] to = {android.R.id.text1, android.R.id.text2};
        mSuggestionsAdapter = new CustomSuggestionsAdapter(mActivity,
                R.layout.list_item_suggestions, null, from, to);
        mSearchView.setSuggestionsAdapter(mSuggestionsAdapter);

        mSearchView.setOnSuggestionListener(this);
        mSearchView.setQueryHint(mActivity.getString(R.string.search_hint));
        // Reopening search shows the previous query, selected so that typing replaces it.
        prepareSearchView(mSearchView, getLastQuery());
        return true;
    }

    // Expands the view, restores the query and selects its text in the input field
    private static void prepareSearchView(final SearchView searchView, final String queryText) {
        searchView.onActionViewExpanded();
        searchView.setQuery(queryText, false);
        ArrayList<View> views = new ArrayList<View>();
        // The input field is found by the text it now holds; if zero or several views contain it,
        // nothing is selected.
        searchView.findViewsWithText(views, queryText, View.FIND_VIEWS_WITH_TEXT);
        if (views.size() == 1 && views.get(0) instanceof AutoCompleteTextView) {
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) views.get(0);
            searchTextView.selectAll();
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Allows the collapse; the adapter stays attached until the next expansion replaces it.
        return true;
    }

    @Override
    public boolean onSuggestionSelect(final int position) {
        // False leaves keyboard selection to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onSuggestionClick(final int position) {
        Editor editor = Utils.getPrefEditor(mActivity);
        editor.putString(LAST_QUERY, mSearchView.getQuery().toString());
        // apply writes asynchronously, so the click does not wait on storage.
        editor.apply();
        // Positions count the header at 0, so position 1 maps to cursor row 0.
        FullTrackLocationInfo locationInfo = mSuggestionsAdapter.getPreparedItemInfo(position - 1);

        mSearchHandler.handleSearchSelection(locationInfo.getListIndex(), locationInfo.getIndex());
        // True marks the click as handled, so the SearchView does not fire its own suggestion
        // intent.
        return true;
    }

    private void attach() {
        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        // Only the searchable info and expand listener are set here; the rest of the setup waits
        // until the item expands.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
        mSearchItem.setOnActionExpandListener(this);
    }

    /**
     * Prepends one non-clickable header to the cursor rows: with 3 matches getCount returns 4,
     * position 0 is the header and positions 1 to 3 show cursor rows 0 to 2.
     */
    private class CustomSuggestionsAdapter extends SimpleCursorAdapter {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * Looked up on first use, then reused for later cursors, which share the provider's fixed
         * column set.
         */
        private int mExtraColumnIndex = -1;

        public CustomSuggestionsAdapter(final Context context, final int layout, final Cursor c,
                final String[] from, final int[] to) {
            super(context, layout, c, from, to, 0);
        }

        public View getHeaderView(final int position, final View convertView,
                final ViewGroup parent) {
            ViewGroup result;
            // A recycled view can be cast to the header layout because getItemViewType keeps
            // header and item views in separate recycling pools.
            if (convertView != null) {
                result = (ViewGroup) convertView;
            } else {
                result = (ViewGroup) mActivity.getLayoutInflater().inflate(
                        R.layout.separator_playlist, null);
            }
            final TextView text = (TextView) result.findViewById(R.id.header_text);
            final TextView num = (TextView) result.findViewById(R.id.header_num);
            int foundCount = 0;
            // Before the first query there is no cursor, so the header reports no matches.
            if (getCursor() != null) {
                foundCount = getCursor().getCount();
            }
            if (foundCount == 0) {
                text.setText(mActivity.getString(R.string.search_no_occurences));
                num.setText("");
            } else {
                text.setText(R.string.search_occurences_found);
                num.setText(String.valueOf(foundCount));
            }
            return result;
        }

        @Override
        public int getCount() {
            return super.getCount() + 1;
        }

        @Override
        public long getItemId(final int position) {
            return super.getItemId(position - 1);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            switch (getItemViewType(position)) {
            case TYPE_HEADER:
                return getHeaderView(position, convertView, parent);
            default:
                // Item rows shift back by one to skip the header.
                return getAdapterView(position - 1, convertView, parent);
            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
            Cursor result = null;
            // A null constraint yields no cursor; the text goes in selectionArgs[0], where the
            // provider's query reads it.
            if (constraint != null) {
                result = mActivity.getContentResolver().query(SuggestionProvider.AUTHORITY, null, null, new String[] {constraint.toString()}, null);
            }
            return result;
        }

        @Override
        public boolean isEnabled(final int position) {
            return !(position == 0);
        }

        @Override
        public int getItemViewType(final int position) {
            return position == 0 ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values of getItemViewType so header and item views are recycled
            // separately.
            return 2;
        }

        public View getAdapterView(final int position, final View convertView,
                final ViewGroup parent) {
            // Binds title and artist from cursor row position; the artist text is then extended in
            // place.
            View result = super.getView(position, convertView, parent);
            if (mExtraColumnIndex == -1) {
                mExtraColumnIndex = getCursor().getColumnIndex(
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA);
            }
            getCursor().moveToPosition(position);
            String dataString = getCursor().getString(mExtraColumnIndex);
            // Intent data is "listIndex songIndex"; only the playlist index is needed here, so
            // artist "Queen" in playlist "Rock" shows "Queen (Rock)".
            String[] data = dataString.split(" ");
            int listIndex = Integer.valueOf(data[0]);
            TextView artist = (TextView) result.findViewById(android.R.id.text2);
            artist.setText(String.format("%s (%s)", artist.getText(),
                    mAimpState.getPlaylists().get(listIndex).getTitle()));
            View enqueue = result.findViewById(R.id.suggestion_enqueue);
            // All enqueue buttons share the handler as listener; the tag tells onClick which track
            // was pressed.
            enqueue.setOnClickListener(SuggestionsHandler.this);
            enqueue.setTag(getPreparedItemInfo(position));
            return result;
        }

        /**
         * Parses both indices from the intent data of cursor row position and pairs them with the
         * current state, leaving the adapter's cursor moved to that row.
         */
        private FullTrackLocationInfo getPreparedItemInfo(final int position) {
            if (mExtraColumnIndex == -1) {
                mExtraColumnIndex = getCursor().getColumnIndex(
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA);
            }
            getCursor().moveToPosition(position);
            String dataString = getCursor().getString(mExtraColumnIndex);
            String[] data = dataString.split(" ");
            int listIndex = Integer.valueOf(data[0]);
            int songIndex = Integer.valueOf(data[1]);
            return new FullTrackLocationInfo(listIndex, songIndex, mAimpState);
        }
    }
}
