/*
 * Tests the play queue on the queue manager screen, in the drawer's badge and in the playlists'
 * queue mode. setUp marks an IabHelper item as owned and sets the drawer's top items to just
 * "queue" before Connected.start; tearDown resets the ownership flag. tracks holds the ids of the
 * first playlist, so tests name tracks by position through enqueue and ids. open taps the drawer
 * row, takes the intent it started and builds QueueManagerActivity from it. Changes are made on
 * app.player(), and app.waitFor polls until the screens follow.
 */
package com.pelmeren.aimp.rc.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.billing.iab.IabHelper;
import com.pelmeren.aimp.rc.drawer.NavigationDrawerFragment;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.playlists.PlaylistItemsFragment;
import com.pelmeren.aimp.rc.queue.manager.QueueManagerActivity;
import com.pelmeren.aimp.rc.queue.manager.QueueManagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The play queue, on the queue screen and in the playlists' queue mode. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    private Connected app;
    /**
     * Track ids of the player's first playlist in order; position n here is what enqueue(n) and
     * ids(n) refer to.
     */
    private List<Integer> tracks;

    @Before
    public void setUp() throws Exception {
        IabHelper.setOwnedForTest("7771", true);
        // commit, not apply, so the drawer setting is written before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putStringSet(
                RuntimeEnvironment.getApplication().getString(R.string.key_drawer_top_items),
                Collections.singleton("queue")).commit();
        app = Connected.start();
        tracks = app.player().trackIds(app.player().playlistIds().get(0));
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
        IabHelper.setOwnedForTest("7771", false);
    }

    /** Queues the tracks on the player and waits until the app has the new queue. */
    private void enqueue(int... indexes) throws Exception {
        // Queues on the player side, then waits until the app's queue count matches the player's;
        // duplicates count as the player keeps them.
        for (int index : indexes) app.player().enqueue(tracks.get(index));
        int size = app.player().queue().size();
        app.waitFor(() -> AppContext.getPlaylistStore().getQueue().getItemCount() == size);
    }

    /** The drawer's queue row. */
    private View drawerRow() {
        // Each row is built fresh from the adapter with no convertView, so its texts are current
        // at the time of the call; the row is chosen by its "queue" title.
        ListView list = NavigationDrawerFragment.findFragment(app.main().getSupportFragmentManager()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(android.R.id.text1);
            if (title != null && app.main().getString(R.string.queue).contentEquals(title.getText())) return row;
        }
        throw new AssertionError("no queue row");
    }

    private QueueManagerFragment open() {
        drawerRow().performClick();
        // The click only records a started intent under Robolectric; the queue screen is then
        // built and set up from that intent by hand.
        Intent intent = shadowOf(app.main()).getNextStartedActivity();
        QueueManagerActivity screen = Robolectric.buildActivity(QueueManagerActivity.class, intent).setup().get();
        app.idle();
        return (QueueManagerFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_queue);
    }

    /** The track ids the screen lists, in order. */
    private static List<Integer> rows(QueueManagerFragment screen) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            ids.add(((Track2) screen.getListAdapter().getItem(i)).getIndex());
        }
        return ids;
    }

    private List<Integer> ids(int... indexes) {
        List<Integer> ids = new ArrayList<>();
        for (int index : indexes) ids.add(tracks.get(index));
        return ids;
    }

    private static String duration(QueueManagerFragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.queue_duration_label)).getText().toString();
    }

    @Test
    public void screenListsTheQueueWithItsDurationAndFollowsThePlayer() throws Exception {
        enqueue(0, 1);
        QueueManagerFragment screen = open();
        // Rows are compared as track ids, in queue order.
        assertEquals(ids(0, 1), rows(screen));
        // 215.9 s + 187.3 s, whole seconds
        assertEquals("Total: 06:42", duration(screen));
        enqueue(2);
        app.waitFor(() -> rows(screen).equals(ids(0, 1, 2)));
        // 10:56 is 656 s, so the third track adds 254 s.
        assertEquals("Total: 10:56", duration(screen));
    }

    @Test
    public void dragMovesTheTrackAndAFailurePutsItBack() throws Exception {
        enqueue(0, 1, 2);
        QueueManagerFragment screen = open();
        // Dropping position 0 at 2 reorders the list at once, before the player answers; the
        // player's queue follows later.
        screen.drop(0, 2);
        assertEquals(ids(1, 2, 0), rows(screen));
        app.waitFor(() -> app.player().queue().equals(ids(1, 2, 0)));
        // The player refuses every request from now on: the list goes back.
        app.server().setCredentials("user", "secret");
        // The local list changes at once, then is expected to return to the last order the player
        // accepted, which stays unchanged on the player.
        screen.drop(2, 0);
        assertEquals(ids(0, 1, 2), rows(screen));
        app.waitFor(() -> rows(screen).equals(ids(1, 2, 0)));
        assertEquals(ids(1, 2, 0), app.player().queue());
    }

    @Test
    public void selectedTracksAreRemovedAndClearEmptiesTheQueue() throws Exception {
        // Track 0 is queued twice, at positions 0 and 2.
        enqueue(0, 1, 0, 2);
        QueueManagerFragment screen = open();
        ListView list = screen.getListView();
        // Checking one entry of a track checks its other entries too.
        list.setItemChecked(0, true);
        assertTrue(list.isItemChecked(2));
        // The list's action mode is read from its private field so the unqueue action can be
        // triggered directly.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        screen.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_unqueue));
        // Unqueueing the checked entries removes both copies of track 0.
        app.waitFor(() -> app.player().queue().equals(ids(1, 2)) && rows(screen).equals(ids(1, 2)));

        shadowOf(screen.getActivity()).clickMenuItem(R.id.menu_clear_queue);
        app.idle();
        // The confirmation is taken as the latest dialog shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> app.player().queue().isEmpty() && rows(screen).isEmpty());
    }

    @Test
    public void aClearConfirmationRestoredWithoutItsDialogCloses() throws Exception {
        enqueue(0);
        drawerRow().performClick();
        Intent intent = shadowOf(app.main()).getNextStartedActivity();
        ActivityController<QueueManagerActivity> screen = Robolectric.buildActivity(QueueManagerActivity.class, intent).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_clear_queue);
        app.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Bundle saved = new Bundle();
        // The state is saved while the clear confirmation is showing.
        screen.saveInstanceState(saved);
        // The process was gone: the screen comes back from its saved state, the dialog can't.
        QueueManagerActivity restored = Robolectric.buildActivity(QueueManagerActivity.class, intent).setup(saved).get();
        app.idle();
        // A single fragment after restore means the confirmation was not brought back with the
        // screen.
        assertEquals(1, restored.getSupportFragmentManager().getFragments().size());
    }

    /** The row of that track on the playlists' current page. */
    private View row(PlaylistItemsFragment page, String title) {
        View[] found = new View[1];
        int[] next = {0};
        app.waitFor(() -> {
            RecyclerView list = page.getRecyclerView();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.track_title);
                if (text != null && title.contentEquals(text.getText())) found[0] = list.getChildAt(i);
            }
            // Not in view: scroll on, row by row.
            if (found[0] == null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void queueModeInThePlaylistsAddsAndRemovesTracks() throws Exception {
        GeneralActivity main = app.main();
        PlaylistItemsFragment page = GeneralActivity.findPlaylistsFragment(main, main.getSupportFragmentManager())
                .getCurrentPlaylist();
        // Waits until the current page has loaded before entering queue mode.
        app.waitFor(page::canRefresh);
        shadowOf(main).clickMenuItem(R.id.menu_edit_queue);
        app.idle();
        Toolbar bar = main.findViewById(R.id.toolbar_queue);
        assertEquals("Queue", bar.getTitle().toString());
        row(page, "Copper Sky").performClick();
        // In queue mode a tap queues the track instead of playing it: Copper Sky is position 1,
        // and the bar shows the count and its length.
        app.waitFor(() -> app.player().queue().equals(ids(1)) && "Queued: 1 (03:07).".equals(bar.getTitle().toString()));
        // A long press in queue mode takes the track out of the queue again.
        row(page, "Copper Sky").performLongClick();
        app.waitFor(() -> app.player().queue().isEmpty() && "Queue".equals(bar.getTitle().toString()));
        // Leaving the mode: the bar goes and a tap plays the track again.
        ((View) ReflectionHelpers.getField(bar, "mNavButtonView")).performClick();
        app.idle();
        assertEquals(View.GONE, bar.getVisibility());
        row(page, "Kleine Nachtfahrt").performClick();
        // Outside queue mode a tap plays: Kleine Nachtfahrt is position 3, and the queue stays
        // empty.
        app.waitFor(() -> app.player().currentTrackId() == tracks.get(3));
        assertTrue(app.player().queue().isEmpty());
    }

    @Test
    public void drawerBadgeFollowsTheQueueSize() throws Exception {
        enqueue(0, 1);
        // The badge text is the queue size as a string.
        app.waitFor(() -> "2".equals(((TextView) drawerRow().findViewById(R.id.item_size)).getText().toString()));
        app.player().dequeue(tracks.get(0));
        app.waitFor(() -> "1".equals(((TextView) drawerRow().findViewById(R.id.item_size)).getText().toString()));
    }

    @Test
    public void clearIsOfferedOnceTheQueueFillsAndNotOnceItEmpties() throws Exception {
        QueueManagerFragment screen = open();
        // The screen's own MenuItem is kept so its enabled state can be read after each change.
        MenuItem clear = ReflectionHelpers.getField(screen, "clearItem");
        assertFalse(clear.isEnabled());
        enqueue(0, 1);
        app.waitFor(() -> rows(screen).equals(ids(0, 1)));
        assertTrue(clear.isEnabled());
        app.player().dequeue(tracks.get(0));
        app.player().dequeue(tracks.get(1));
        app.waitFor(() -> rows(screen).isEmpty());
        assertFalse(clear.isEnabled());
    }
}
