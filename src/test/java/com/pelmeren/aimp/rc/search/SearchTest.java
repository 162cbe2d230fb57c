/*
 * Drives the search screen of a running app the way a user would: it taps the main screen's search
 * action, types into the field and reads the rows of the search RecyclerView. Each test gets a
 * fresh Connected app in setUp, which tearDown closes. Filtering, playback and the history all
 * answer asynchronously, so the helpers poll with waitFor until the list's adapter has the
 * expected class and item count. Only after that are the rows laid out and read. Popup-menu
 * entries are picked by title through the newest window root.
 */
package com.pelmeren.aimp.rc.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.databinding.DataBindingUtil;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.binding.AbstractItemSearchBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search in all playlists, opened from the main screen of a connected app. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Stays null if Connected.start throws, which is why tearDown checks it.
     */
    private Connected app;

    @Before
    public void setUp() {
        app = Connected.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /** The main screen's search action, as the user taps it. */
    private void open() {
        app.main().findViewById(R.id.menu_search).performClick();
        // The field is looked up again on each poll, so the wait ends as soon as a view with id
        // search_edit is in the main activity's hierarchy.
        app.waitFor(() -> field() != null);
    }

    /**
     * Waits for the recent queries the empty field shows. Robolectric's Filter runs at once, before
     * the opening search sets up its recent list (on a device the result comes later), so the
     * empty field is filtered once more.
     */
    private void recent(int count) {
        field().setText("");
        // The wait checks the adapter class as well as the count, so a results adapter of the same
        // size left over from earlier filtering can't end it early.
        app.waitFor(() -> list().getAdapter() instanceof RecentQueriesAdapter && list().getAdapter().getItemCount() == count);
    }

    private EditText field() {
        return app.main().findViewById(R.id.search_edit);
    }

    private RecyclerView list() {
        return app.main().findViewById(R.id.search_list);
    }

    private void type(String query, int results) {
        field().setText(query);
        // A count of 0 is a valid target, as in the nothing-found test, so the adapter class is
        // what shows that filtering has produced results.
        app.waitFor(() -> list().getAdapter() instanceof SearchResultsAdapter
                && list().getAdapter().getItemCount() == results);
    }

    private List<View> rows() {
        return rows(list());
    }

    /** A list's rows, laid out as on a tall screen. */
    public static List<View> rows(RecyclerView list) {
        // A RecyclerView that hasn't been measured and laid out has no children. An exact 1000 by
        // 5000 pass creates views for every row that fits in 5000 pixels, and rows below that
        // would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        // Children come in layout order, so index 0 is the top row.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static AbstractItemSearchBinding result(View row) {
        // The row must have been inflated with data binding. executePendingBindings pushes the
        // bound values into the views, so the text read afterwards is current.
        AbstractItemSearchBinding binding = DataBindingUtil.getBinding(row);
        binding.executePendingBindings();
        return binding;
    }

    /** Picks an item of the popup menu that is showing. */
    public static void choose(String title) {
        // The popup is taken to be the most recently added window, which is the last root name.
        // Its ListView is found by walking that window's view tree.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Menu titles are CharSequences, so contentEquals compares their characters whatever
            // their class.
            if (title.contentEquals(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View view) {
        // Depth first: returns the view itself when it is a ListView, otherwise the first match
        // among its children in order, and null for a leaf or a tree without one.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void queryListsTheMatchingTracksOfAllPlaylists() {
        open();
        // "in" matches seven tracks across all playlists. The expected titles are in the order the
        // results adapter shows them, and the first row's subtitle is checked too.
        type("in", 7);
        List<String> titles = new ArrayList<>();
        for (View row : rows()) titles.add(result(row).titleView.getText().toString());
        assertEquals(Arrays.asList("Paper Lanterns", "Copper Sky", "Slow Engines", "Kleine Nachtfahrt",
                "Second Wind", "Hill Sprint", "Margin Notes"), titles);
        assertEquals("The Tin Orchard", result(rows().get(0)).subtitleView.getText().toString());
    }

    @Test
    public void tappedResultPlaysAndItsQueryIsRecent() {
        open();
        type("pulse", 2);
        // The id is read before the click so the later wait can compare it with the player's
        // current track.
        int id = (int) list().getAdapter().getItemId(1);
        rows().get(1).performClick();
        app.waitFor(() -> app.player().currentTrackId() == id && "playing".equals(app.player().playbackState()));
        // Playing a result closes the search. open() then reopens it, and recent(1) expects
        // exactly the one query just used.
        app.waitFor(() -> field() == null);
        open();
        recent(1);
        assertEquals("pulse", ((TextView) rows().get(0)).getText().toString());
    }

    @Test
    public void resultMenuEnqueuesAndLocates() throws Exception {
        open();
        type("sh", 2);
        int first = (int) list().getAdapter().getItemId(0);
        result(rows().get(0)).btnMore.performClick();
        // Enqueue acts on row 0, so the wait ends once that row's id is in the player's queue.
        choose(app.main().getString(R.string.search_menu_enqueue));
        app.waitFor(() -> app.player().queue().contains(first));

        result(rows().get(1)).btnMore.performClick();
        choose(app.main().getString(R.string.search_menu_locate));
        // Locate starts GeneralActivity. The test hands that intent back to the running main
        // activity with callActivityOnNewIntent and expects the playlists pager to move to page
        // index 2.
        Intent intent = shadowOf(app.main()).getNextStartedActivity();
        assertEquals(GeneralActivity.class.getName(), intent.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.main(), intent);
        app.idle();
        assertEquals(2, GeneralActivity.findPlaylistsFragment(app.main(), app.main().getSupportFragmentManager())
                .getViewPager().getCurrentItem());
    }

    @Test
    public void recentQueriesShowOnAnEmptyFieldAndALongPressRemovesOne() {
        // This separate QueryHistory instance writes queries that the search then shows, so both
        // instances read the same stored data. The newer "sh" is row 0.
        QueryHistory history = new QueryHistory(app.main());
        history.addQuery("pulse");
        history.addQuery("sh");
        open();
        recent(2);
        assertEquals("sh", ((TextView) rows().get(0)).getText().toString());
        // Long-pressing row 1 ("pulse") opens a confirmation. The positive button removes the
        // query both from the stored history and from the adapter.
        rows().get(1).performLongClick();
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(Arrays.asList("sh"), history.getQueryList());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void aQueryMatchingNothingSaysSo() {
        open();
        type("zzz", 0);
        // With no results the list is not visible, and the nothing-found view is shown in its
        // place.
        assertTrue(list().getVisibility() != View.VISIBLE);
        assertTrue(app.main().findViewById(R.id.search_nothing_found).isShown());
    }

    @Test
    public void leavingTheAppWhileTheSearchClosesRemovesIt() {
        open();
        SearchFragment search = (SearchFragment) app.main().getSupportFragmentManager()
                .findFragmentByTag(SearchFragment.class.getName());
        // Waits for the opening transition to finish with state NONE, so the close tap starts a
        // fresh CLOSING transition.
        app.waitFor(() -> search.getView().getVisibility() == View.VISIBLE
                && search.getTransitionState() == SearchFragment.SearchState.NONE);
        app.main().findViewById(R.id.search_close).performClick();
        assertEquals(SearchFragment.SearchState.CLOSING, search.getTransitionState());
        // Saving instance state while the state is still CLOSING acts like leaving the app
        // mid-transition. The field must still go away afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(app.main(), new Bundle());
        app.waitFor(() -> field() == null);
    }
}
