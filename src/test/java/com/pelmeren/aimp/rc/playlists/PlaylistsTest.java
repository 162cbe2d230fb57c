/*
 * Drives the main screen's playlists panel end to end under Robolectric: each test gets a fresh
 * Connected session from start, acts through page views, menus and preferences, and checks the
 * result both on screen and through c.player(). The helpers below the divider turn a track title
 * into a Track2, a row view or a popup menu pick. Every wait goes through waitFor, which advances
 * the main looper by 20 ms and steps the sliding panel before each check. Most tests begin with
 * page(position), which blocks until that page reports canRefresh, so titles and groupNames read
 * settled groups.
 */
package com.pelmeren.aimp.rc.playlists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.favorites.FavoritesDatabase;
import com.pelmeren.aimp.rc.fragments.dialogs.TrackInfoDialog;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.playlists.grouping.PlaylistGroup;
import com.pelmeren.aimp.rc.playlists.grouping.TrackRef;
import com.pelmeren.aimp.rc.util.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The playlists panel of the main screen, connected to the stand-in player. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Set anew before each test and closed after it; it stays null only if Connected.start threw,
     * which the null check in close covers.
     */
    private Connected c;

    @Before
    public void start() {
        c = Connected.start();
    }

    @After
    public void close() {
        if (c != null) {
            c.close();
        }
    }

    @Test
    public void swipeBetweenPlaylistsReadOnlyMarkedAFailedLoadRetried() {
        PlaylistsFragment f = playlists();
        // The pager should hold three playlists, and the one at index 2 carries both the "*"
        // prefix and the "(read-only)" suffix in its title.
        assertEquals(3, f.getViewPager().getAdapter().getCount());
        assertEquals("*Archive (read-only)", f.getViewPager().getAdapter().getPageTitle(2));
        f.getViewPager().setCurrentItem(1);
        PlaylistItemsFragment p = page(1);
        assertEquals(Arrays.asList("Hill Sprint", "Run the Grid", "Second Wind"), titles(p));

        // With credentials set on the server the retried load is expected to fail and show the
        // failed view; clearing them lets the second retry succeed.
        c.server().setCredentials("user", "secret");
        p.getView().findViewById(R.id.failed_retry).performClick();
        waitFor(() -> p.getView().findViewById(R.id.failed).getVisibility() == View.VISIBLE);
        c.server().setCredentials(null, null);
        p.getView().findViewById(R.id.failed_retry).performClick();
        // A good load shows the list again and makes canRefresh true once more.
        waitFor(() -> p.getRecyclerView().getVisibility() == View.VISIBLE && p.canRefresh());
    }

    @Test
    public void tapATrackPlaysItTapThePlayingOneOpensThePlayer() {
        PlaylistItemsFragment p = page(0);
        // The track's index is kept so later checks can compare it with the player's current track
        // id.
        int id = track(p, "Slow Engines").getIndex();
        value(() -> c.player().setStatus(41, 1)); // shuffle on
        // The app has it (its flags keep shuffle as "stopped").
        waitFor(() -> com.pelmeren.aimp.rc.AppContext.getPlaylistStore().isStopped());
        // The first tap is expected to make this track current both on the player and in the app's
        // store.
        row(p, "Slow Engines").performClick();
        waitFor(() -> c.player().currentTrackId() == id && com.pelmeren.aimp.rc.AppContext.getPlaylistStore().getCurrentTrackId() == id);
        // The panel is collapsed first so the second tap's effect, expanding it, can be seen.
        c.main().getPanel().setPanelState(PanelState.COLLAPSED);
        waitFor(() -> c.main().getPanel().getPanelState() == PanelState.COLLAPSED);
        row(p, "Slow Engines").performClick();
        waitFor(() -> c.main().getPanel().getPanelState() == PanelState.EXPANDED);
        // Tapping the track that is already playing opens the player without switching to another
        // track.
        assertEquals(id, c.player().currentTrackId());
    }

    @Test
    public void groupAndSortFromTheMenusPersistAndSurviveReload() {
        page(0);
        // Grouping and sorting are both picked before any check, so the expected lists reflect the
        // two applied together.
        menu(R.id.menu_divide_by_artist);
        menu(R.id.menu_sort_by_title);
        waitFor(() -> "Jörg Ülker|Marla Vey|The Tin Orchard".equals(groupNames(page(0))));
        // Titles are read group by group, so sorting applies within each artist's group: "Copper
        // Sky" comes after "Slow Engines" because it belongs to the next group.
        assertEquals(Arrays.asList("Kleine Nachtfahrt", "Old Radio Hymn", "Slow Engines", "Copper Sky",
                "Paper Lanterns"), titles(page(0)));
        menu(R.id.menu_collapse_all);
        // Collapsed, only the three group headers remain; expanded, 3 headers plus 5 tracks give 8
        // items.
        waitFor(() -> page(0).getRecyclerView().getAdapter().getItemCount() == 3);
        menu(R.id.menu_expand_all);
        waitFor(() -> page(0).getRecyclerView().getAdapter().getItemCount() == 8);

        // Saved for the next start, and kept when the page loads again.
        assertEquals(PlaylistDivision.ARTIST, PlaylistDivision.getDividePref().load(c.main()));
        assertEquals(PlaylistSort.TITLE, PlaylistSort.getPreference().load(c.main()));
        // After a reload the page must group by the saved division again.
        page(0).reload();
        waitFor(() -> "Jörg Ülker|Marla Vey|The Tin Orchard".equals(groupNames(page(0))));
    }

    @Test
    public void trackMenuInfoQueueEnableAndFavourites() {
        PlaylistItemsFragment p = page(0);
        Track2 t = track(p, "Slow Engines");
        // Each step opens the track's long-press menu afresh.
        trackMenu(p, "Slow Engines", R.id.show_item_info);
        waitFor(() -> find(TrackInfoDialog.class) != null);
        trackMenu(p, "Slow Engines", R.id.queue_option_add);
        // track is called again on each poll so hasOwner is read from the reloaded model, not from
        // t.
        waitFor(() -> c.player().queue().contains(t.getIndex()) && track(p, "Slow Engines").hasOwner());
        trackMenu(p, "Slow Engines", R.id.queue_option_remove);
        waitFor(() -> c.player().queue().isEmpty());
        trackMenu(p, "Slow Engines", R.id.menu_disable_track);
        // value turns the checked exception from the read into an AssertionError, so a failed read
        // ends the test instead of being retried.
        waitFor(() -> Boolean.FALSE.equals(value(() -> c.player().trackValue(t.getIndex(), "enabled"))));
        trackMenu(p, "Slow Engines", R.id.favs_add);
        waitFor(() -> FavoritesDatabase.getInstance().isFavorite(t.getArtist(), t.getTitle()));
    }

    @Test
    public void playlistMenuCreateRenameRemoveShowCurrentAndPanelButtons() {
        page(0);
        menu(R.id.menu_add_playlist);
        submitInput("Road Trip");
        // Both counts must reach 4: the player has the new playlist and the pager has shown it.
        waitFor(() -> c.player().playlistIds().size() == 4 && playlists().getViewPager().getAdapter().getCount() == 4);
        // The new playlist is taken to be the last id in the player's list.
        int id = c.player().playlistIds().get(3);
        playlists().setCurrentPage(3, false);
        menu(R.id.menu_rename_playlist);
        submitInput("Long Road");
        waitFor(() -> "Long Road".equals(value(() -> c.player().playlistTitle(id))));
        menu(R.id.menu_remove_playlist);
        // Removing asks first; the positive button of RemovePlaylistDialog confirms it.
        waitFor(() -> find(PlaylistsFragment.RemovePlaylistDialog.class) != null);
        ((AlertDialog) find(PlaylistsFragment.RemovePlaylistDialog.class).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !c.player().playlistIds().contains(id));

        // From page 1, "show current" should move the pager back to page 0, which holds the
        // playing track.
        playlists().setCurrentPage(1, false);
        menu(R.id.menu_show_current);
        waitFor(() -> playlists().getViewPager().getCurrentItem() == 0);

        // Next and previous should move away from the current track and back to it; play/pause
        // only has to change the state string.
        int first = c.player().currentTrackId();
        c.main().findViewById(R.id.panel_next_button).performClick();
        waitFor(() -> c.player().currentTrackId() != first);
        c.main().findViewById(R.id.panel_prev_button).performClick();
        waitFor(() -> c.player().currentTrackId() == first);
        String state = c.player().playbackState();
        c.main().findViewById(R.id.panel_play_pause).performClick();
        waitFor(() -> !state.equals(c.player().playbackState()));
    }

    @Test
    public void expandAndCollapseAllBeforeAPlaylistIsShownDoNothing() {
        page(0);
        menu(R.id.menu_add_playlist);
        submitInput("Road Trip");
        // page(3) is not called here, so the menu items reach the new page before it has loaded.
        waitFor(() -> playlists().getViewPager().getAdapter().getCount() == 4);
        // The new page opens and the items are picked before its entries have come.
        playlists().setCurrentPage(3, false);
        menu(R.id.menu_expand_all);
        menu(R.id.menu_collapse_all);
        // page(3) waits for the load; the empty playlist must still end with no groups.
        waitFor(() -> page(3).getAdapter().getGroups().isEmpty());
    }

    @Test
    public void listSettingsApplyAtOnce() {
        PlaylistItemsFragment p = page(0);
        TextView title = row(p, "Slow Engines").findViewById(R.id.track_title);
        // The default size is captured before the smaller-font setting so a drop can be detected.
        float size = title.getTextSize();
        // Each setting is written to preferences and must show on the visible row without a
        // reload.
        setting(R.string.key_playlists_track_nums, true);
        // With track numbers on, the title gains a "1. " prefix; row still finds it because it
        // matches by suffix.
        waitFor(() -> "1. Slow Engines".equals(((TextView) row(p, "Slow Engines").findViewById(R.id.track_title)).getText().toString()));
        setting(R.string.key_rating_playlists, true);
        waitFor(() -> row(p, "Slow Engines").findViewById(R.id.track_ratingbar).getVisibility() == View.VISIBLE);
        setting(R.string.key_playlists_decrease_font, true);
        waitFor(() -> ((TextView) row(p, "Slow Engines").findViewById(R.id.track_title)).getTextSize() < size);
        setting(R.string.key_playlists_single_line, true);
        waitFor(() -> ((TextView) row(p, "Slow Engines").findViewById(R.id.track_title)).getMaxLines() == 1);
    }

    @Test
    public void aPlaylistChangedOnThePlayerReloads() throws Exception {
        PlaylistItemsFragment p = page(1);
        // The title is changed only on the player side; the page must notice and reload to show
        // "Hill Climb".
        c.player().setTrackValue(track(p, "Hill Sprint").getIndex(), "title", "Hill Climb");
        waitFor(() -> titles(page(1)).contains("Hill Climb"));
    }

    // ---------------------------------------------------------------------------------------

    /** Waits as the screen runs: the clock moves on, so layout passes and delayed work happen. */
    private void waitFor(BooleanSupplier condition) {
        c.waitFor(() -> {
            // The main looper's clock is moved 20 ms on each poll so posted and delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            c.main().getPanel().computeScroll(); // what drawing does: the panel's slide goes on
            return condition.getAsBoolean();
        });
    }

    private PlaylistsFragment playlists() {
        // Looked up on every call, so callers always get the fragment the manager holds at that
        // moment.
        return GeneralActivity.findPlaylistsFragment(c.main(), c.main().getSupportFragmentManager());
    }

    /** The page at that position once its entries are grouped and shown. */
    private PlaylistItemsFragment page(int position) {
        // Returns only after the page at that position can refresh; the page is then fetched again
        // instead of being kept from the wait.
        waitFor(() -> playlists().getPlaylistAt(position).canRefresh());
        return playlists().getPlaylistAt(position);
    }

    private List<String> titles(PlaylistItemsFragment p) {
        List<String> titles = new ArrayList<>();
        for (PlaylistGroup g : p.getAdapter().getGroups()) {
            for (TrackRef ref : g.getTracks()) {
                // Each TrackRef is resolved against the page's playlist, so the order follows
                // groups first and then tracks within each group.
                titles.add(ref.resolveTrack(p.getPlaylist()).getTitle());
            }
        }
        return titles;
    }

    private String groupNames(PlaylistItemsFragment p) {
        List<String> names = new ArrayList<>();
        for (PlaylistGroup g : p.getAdapter().getGroups()) {
            names.add(g.getName());
        }
        // Names are joined with "|" so a single string comparison checks both the names and their
        // order.
        return String.join("|", names);
    }

    /**
     * Reads the playlist model, not the views; the first exact title match wins, and a missing
     * title fails the test with that title as the message.
     */
    private Track2 track(PlaylistItemsFragment p, String title) {
        for (Track2 t : p.getPlaylist().getTracks()) {
            if (t.getTitle().equals(title)) {
                return t;
            }
        }
        throw new AssertionError(title);
    }

    /** The row of that track, scrolled on screen. */
    private View row(PlaylistItemsFragment p, String title) {
        // Scrolls to the track's index so its row gets laid out, then polls the visible children
        // for it.
        p.scrollToPosition(track(p, title).getIndex());
        RecyclerView list = p.getRecyclerView();
        // A one-element array lets the lambda hand the row back.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.track_title);
                // Matched by suffix so a track-number prefix does not hide the row.
                if (t != null && t.getText().toString().endsWith(title)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Long-presses the track and picks the item from the menu that pops up. */
    private void trackMenu(PlaylistItemsFragment p, String title, int itemId) {
        row(p, title).performLongClick();
        // Idling lets the long-press popup show before Robolectric's shadow is asked for the
        // latest popup window.
        c.idle();
        PopupWindow popup = shadowOf(c.main().getApplication()).getLatestPopupWindow();
        // The list is found by descending through first children; the popup's content must reach a
        // list along that path.
        AbsListView list = findList(popup.getContentView());
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter item is a MenuItem; the click is sent through the list with a null
            // view.
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, items.getItemId(i));
                c.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private AbsListView findList(View v) {
        while (!(v instanceof AbsListView)) {
            v = ((android.view.ViewGroup) v).getChildAt(0);
        }
        return (AbsListView) v;
    }

    private void menu(int itemId) {
        // Clicks the item in the main activity's options menu, then idles so the handler's posted
        // work runs.
        shadowOf(c.main()).clickMenuItem(itemId);
        c.idle();
    }

    /** Types the text into the input dialog on screen and submits it. */
    private void submitInput(String text) {
        // Waits until StringInputDialog's dialog exists and is showing, since the menu pick opens
        // it asynchronously.
        waitFor(() -> inputDialog() != null && inputDialog().isShowing());
        AlertDialog dialog = (AlertDialog) inputDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        c.idle();
    }

    private Dialog inputDialog() {
        com.pelmeren.aimp.rc.fragments.dialogs.StringInputDialog d =
                find(com.pelmeren.aimp.rc.fragments.dialogs.StringInputDialog.class);
        return d != null ? d.getDialog() : null;
    }

    /**
     * Searches only the activity's top-level support fragments and returns the first instance of
     * the type, or null if none is present.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : c.main().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private void setting(int key, boolean value) {
        // The new value is written through the app's preferences, and idling lets listeners react;
        // callers still poll for the visible change.
        Utils.getPreferences(c.main()).edit().putBoolean(c.main().getString(key), value).apply();
        c.idle();
    }

    /** A value read from the stand-in player. */
    private Object value(java.util.concurrent.Callable<Object> read) {
        try {
            return read.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
