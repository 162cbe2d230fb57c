/*
 * Checks favourites: the main screen's like button, the drawer's count, the favourites list,
 * removal from a row's menu, and the sheet that finds a favourite's tracks in the player's
 * playlists. setUp marks the app owned before connecting, so the drawer allows favourites, and
 * tearDown clears the static flag. Favourites are added either through the like button or straight
 * into FavoritesDatabase. open then waits until the list has the expected count of rows and the
 * right view shows. Rows are read as "title / artist" strings in list order.
 */
package com.pelmeren.aimp.rc.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.billing.iab.IabHelper;
import com.pelmeren.aimp.rc.search.SearchTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites, opened from the drawer of a connected app whose licence allows them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private Connected app;

    @Before
    public void setUp() {
        IabHelper.setOwnedForTest("7771", true);
        app = Connected.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
        IabHelper.setOwnedForTest("7771", false);
    }

    private FavoritesActivity open(int rows) {
        FavoritesActivity screen = app.openFromDrawer(R.string.favourites, FavoritesActivity.class);
        // With zero rows, the empty view must be shown instead of the list. Otherwise the list
        // itself must be shown.
        app.waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == rows
                && screen.findViewById(rows == 0 ? android.R.id.empty : android.R.id.list).isShown());
        return screen;
    }

    private static RecyclerView list(FavoritesActivity screen) {
        return screen.findViewById(android.R.id.list);
    }

    /** "title / artist" of each row. */
    private static List<String> favourites(FavoritesActivity screen) {
        List<String> rows = new ArrayList<>();
        for (View row : SearchTest.rows(list(screen))) {
            rows.add(text(row, R.id.track_title) + " / " + text(row, R.id.track_artist));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The drawer's count of favourites. */
    private String drawerCount() {
        // Finds the text view titled favourites, then climbs its parents until one holds an
        // item_size view. The count is read from that ancestor.
        View row = find(app.main().getWindow().getDecorView(), app.main().getString(R.string.favourites));
        while (row.findViewById(R.id.item_size) == null) row = (View) row.getParent();
        return text(row, R.id.item_size);
    }

    /**
     * Depth-first search: the first TextView whose text equals the given string wins, and null
     * means none was found.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the favourite and waits for its sheet to have looked for matches. */
    private Dialog chooser(FavoritesActivity screen) {
        SearchTest.rows(list(screen)).get(0).performClick();
        app.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().findViewById(R.id.progress).isShown());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aLikedTrackIsAFavouriteAndCountedUntilUnliked() {
        View like = app.main().findViewById(R.id.like_button);
        // Liking the current track adds it, and a second tap below removes it, taking the drawer
        // count from 1 back to 0.
        like.performClick();
        app.waitFor(() -> "1".equals(drawerCount()));
        FavoritesActivity screen = open(1);
        assertEquals(Arrays.asList("Paper Lanterns / The Tin Orchard"), favourites(screen));
        screen.finish();
        like.performClick();
        app.waitFor(() -> "0".equals(drawerCount()));
        open(0);
    }

    @Test
    public void theDrawerOpensTheListOfFavourites() {
        FavoritesDatabase.getInstance().addFavorite("Marla Vey", "Slow Engines");
        FavoritesDatabase.getInstance().addFavorite("Basalt", "Hill Sprint");
        FavoritesActivity screen = open(2);
        // The list keeps the order the favourites were added in.
        assertEquals(Arrays.asList("Slow Engines / Marla Vey", "Hill Sprint / Basalt"), favourites(screen));
    }

    @Test
    public void aFavouriteOffersItsTracksInThePlayersPlaylistsAndPlaysOne() throws Exception {
        // Adds a copy of the favourite's track to the second playlist, so the sheet has two
        // playlists to offer.
        int workout = app.player().playlistIds().get(1);
        int copy = app.player().addUrl(workout, "copy.mp3");
        app.player().setTrackValue(copy, "title", "Slow Engines");
        app.player().setTrackValue(copy, "artist", "Marla Vey");
        FavoritesDatabase.getInstance().addFavorite("Marla Vey", "Slow Engines");
        FavoritesActivity screen = open(1);
        Dialog sheet = chooser(screen);
        List<View> rows = SearchTest.rows(sheet.findViewById(R.id.list));
        // The playlists come in the player's order: the first playlist, then the Workout one
        // holding the copy.
        assertEquals("Evening Mix", ((TextView) rows.get(0)).getText().toString());
        assertEquals("Workout", ((TextView) rows.get(1)).getText().toString());
        rows.get(1).performClick();
        // Picking Workout plays the copy there, and the favourites screen then finishes.
        app.waitFor(() -> app.player().currentTrackId() == copy && "playing".equals(app.player().playbackState()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFavouriteIsRemovedFromItsRowsMenu() {
        FavoritesDatabase.getInstance().addFavorite("Marla Vey", "Slow Engines");
        FavoritesDatabase.getInstance().addFavorite("Basalt", "Hill Sprint");
        FavoritesActivity screen = open(2);
        SearchTest.rows(list(screen)).get(0).findViewById(R.id.btn_more).performClick();
        SearchTest.choose(screen.getString(R.string.favs_remove));
        // Only the removed favourite goes, and the row after it is the one left.
        app.waitFor(() -> FavoritesDatabase.getInstance().count() == 1);
        assertEquals(Arrays.asList("Hill Sprint / Basalt"), favourites(screen));
    }

    @Test
    public void aRowTappedWhileItIsBeingRemovedIsIgnored() {
        FavoritesDatabase.getInstance().addFavorite("Marla Vey", "Slow Engines");
        FavoritesDatabase.getInstance().addFavorite("Basalt", "Hill Sprint");
        FavoritesActivity screen = open(2);
        View row = SearchTest.rows(list(screen)).get(0);
        row.findViewById(R.id.btn_more).performClick();
        SearchTest.choose(screen.getString(R.string.favs_remove));
        // The tap must be ignored: the waits below still end with one favourite, the other one.
        row.performClick(); // the row is still on screen until the list lays out again
        app.waitFor(() -> FavoritesDatabase.getInstance().count() == 1);
        assertEquals(Arrays.asList("Hill Sprint / Basalt"), favourites(screen));
    }

    @Test
    public void aFavouriteThePlayerLacksSaysSo() {
        FavoritesDatabase.getInstance().addFavorite("Nobody", "Nothing");
        Dialog sheet = chooser(open(1));
        // A favourite with no matching track in any playlist shows the nothing-found view in its
        // sheet.
        assertTrue(sheet.findViewById(R.id.nothing_found).isShown());
    }
}
