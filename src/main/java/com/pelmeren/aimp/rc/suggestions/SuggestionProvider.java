/*
 * Serves search suggestions as a read-only content provider. query reads the typed text from the
 * first selection argument and scans every song of every playlist in the application's current
 * state. It returns one cursor row per song whose title or artist contains that text, ignoring
 * case. Each row stores the playlist and song indices so the UI can locate the track. Write
 * operations and type lookups throw.
 */
package com.pelmeren.aimp.rc.suggestions;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.aimp.storage.location.TrackLocationInfo;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Random;

public class SuggestionProvider extends ContentProvider {

    /**
     * Built from the fully qualified class name; the suggestions adapter queries this URI.
     */
    public static final Uri AUTHORITY = Uri.parse("content://" + SuggestionProvider.class.getName());
    private static final String TAG = SuggestionProvider.class.getSimpleName();

    /**
     * Static, so it is shared across instances and readable without one; it is replaced after each
     * query that returns a cursor.
     */
    private static int mLastQueryCode;
    private static final String[] COLUMNS = {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

    private Random mRandom;

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        mRandom = new Random();
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // The search text arrives as the first selection argument, not in the URI or selection
        // string.
        String query = selectionArgs[0];
        if (query == null || query.length() == 0) {
            // if there's no query we just return nothing
            return null;
        }
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // The application object must be AimpRc; with no loaded state there is nothing to search,
        // so no cursor is returned.
        AimpState state = ((AimpRc) getContext()).getAimpState();
        if (state == null) {
            return null;
        }

        ArrayList<TrackLocationInfo> found = findMatches(query, state);
        // Row ids run from 0 in match order, independent of playlist positions.
        int id = 0;
        for (TrackLocationInfo track : found) {
            result.addRow(createRow(id++, track.getSong().getTitle(), track.getSong().getArtist(),
                    track.getListIndex(), track.getIndex()));
        }
        mLastQueryCode = mRandom.nextInt();
        return result;
    }

    public static int getLastQueryCode() {
        return mLastQueryCode;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Values follow COLUMNS order; the intent data joins the indices with a space, so playlist 2,
     * track 5 gives "2 5", which the suggestions adapter splits apart again.
     */
    private Object[] createRow(final Integer trackId, final String title, final String artist,
            final int playlistId, final int trackIndex) {
        return new Object[] {trackId, title, artist, R.drawable.song_white, "_-1",
                playlistId + " " + trackIndex};
    }

    private ArrayList<TrackLocationInfo> findMatches(final String query, final AimpState state) {
        ArrayList<TrackLocationInfo> result = new ArrayList<TrackLocationInfo>();
        ListIterator<Playlist> listIt = state.getPlaylists().listIterator();
        while (listIt.hasNext()) {
            Playlist current = listIt.next();
            ListIterator<Song> trackIt = current.getSongs().listIterator();
            while (trackIt.hasNext()) {
                Song song = trackIt.next();
                // Both sides are lowercased, so "yes" matches the title "Yesterday"; a song
                // matching on both title and artist is still added once.
                if (song.getTitle().toLowerCase().contains(query.toLowerCase())
                        || song.getArtist().toLowerCase().contains(query.toLowerCase())) {
                    // Right after next(), previousIndex is the index of the element just returned:
                    // the playlist's position and the song's position within it.
                    result.add(new TrackLocationInfo(song, listIt.previousIndex(),
                            trackIt.previousIndex()));
                }
            }
        }
        return result;
    }
}
