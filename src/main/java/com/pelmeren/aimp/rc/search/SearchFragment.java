/*
 * Full-screen search overlay. It filters playlist tracks as the user types and, while the query is
 * empty, shows the stored recent queries instead. Each text change goes through queryWatcher,
 * onQueryChanged and tracksLoader.filter to searchTracks, and the result comes back to
 * showResults. showResults swaps the one RecyclerView between RecentQueriesAdapter and
 * SearchResultsAdapter. Opening and closing go through a SearchTransition: a circular reveal
 * centred on the toolbar's search button on Lollipop and later, or the legacy variant with plain
 * visibility changes on older versions. Once a close animation finishes, the fragment removes
 * itself. isSearchOpen depends on both the root layout's visibility and the transition state.
 */
package com.pelmeren.aimp.rc.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.ViewOffsetCalculator;
import com.pelmeren.aimp.rc.base.BaseDialogFragment;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.base.ClickableRecyclerAdapter;
import com.pelmeren.aimp.rc.binding.AbstractSearchBinding;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.misc.CollectionFilter;
import com.pelmeren.aimp.rc.misc.SimpleTextWatcher;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.queue.playlist.PlaylistQueueController;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements ClickableRecyclerAdapter.ActionListener<Track2>,
		RecentQueriesAdapter.QueryClickListener {

	private AbstractSearchBinding binding;
	/**
	 * List hash of the results now shown. It lets showResults skip rebinding the same list, and it
	 * is saved across recreation. 0 forces the next results to be bound.
	 */
	private int tracksHash;
	/**
	 * Cached toolbar search button that the reveal animations are centred on. It is looked up
	 * lazily by getAnchorView.
	 */
	private View anchorView;
	private InputMethodManager inputMethodManager;
	private RecentQueriesAdapter recentAdapter;
	private SearchResultsAdapter resultsAdapter;
	/**
	 * Last text seen from the search box. Null only between openSearch's reset and the
	 * onQueryChanged call right after it.
	 */
	private String query;
	private ViewOffsetCalculator positioner;
	/**
	 * Chosen once in onCreate according to the platform version.
	 */
	private SearchTransition transition;
	private QueryHistory history;

	/**
	 * Runs searchTracks for each query and passes the list it returns to showResults.
	 */
	private CollectionFilter<List<Track2>> tracksLoader = new CollectionFilter<List<Track2>>() {

		@Override
		public List<Track2> filterItems(CharSequence query) {
			return searchTracks(query);
		}

		@Override
		public void publishItems(List<Track2> items) {
			showResults(items);
		}
	};

	private TextWatcher queryWatcher = new SimpleTextWatcher() {
		public void afterTextChanged(Editable s) {
			onQueryChanged(s);
		}
	};

	/**
	 * Saves whether the overlay was fully open, so a recreated view can reappear without replaying
	 * the reveal.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("query", query);
		outState.putInt("tracks_hashCode", tracksHash);
		outState.putBoolean("opened", isSearchOpen());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			query = savedInstanceState.getString("query");
			tracksHash = savedInstanceState.getInt("tracks_hashCode");
		}
		history = new QueryHistory(getContext());
		// createCircularReveal exists only from Lollipop on, so older versions get the variant
		// without animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			transition = new SearchTransition();
		} else {
			transition = new SearchTransitionLegacy();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		binding = DataBindingUtil.bind(view);
		// Starting INVISIBLE makes openSearch play the reveal. Starting VISIBLE after recreation
		// makes it skip the animation.
		boolean opened = savedInstanceState != null && savedInstanceState.getBoolean("opened");
		binding.rootLayout.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
		// A tap on the backdrop outside the content closes the search.
		binding.rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearch();
			}
		});
		binding.searchClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearch();
			}
		});
		binding.searchErase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires queryWatcher, which brings back the recent-queries list.
				binding.searchEdit.setText("");
			}
		});
		positioner = new ViewOffsetCalculator(null);
		binding.searchEdit.addTextChangedListener(queryWatcher);
		binding.searchList.setLayoutManager(new LinearLayoutManager(getContext()));
		inputMethodManager = ViewFinder.getSystemServiceOf(getContext(), Context.INPUT_METHOD_SERVICE);
		// Posted so that the views have been laid out and have sizes before the reveal reads them.
		view.post(new Runnable() {
			@Override
			public void run() {
				openSearch();
			}
		});
	}

	/**
	 * The query that led to this result is recorded before the track plays.
	 */
	@Override
	public void onItemClick(Track2 track) {
		history.addQuery(query);
		closeSearch();
		AppContext.getDataClient().play(track.getIndex(),
				new LifecycleTask<Interval>(getContext(), null));
	}

	/**
	 * Returns true only for the two menu ids handled here, so other items can be handled
	 * elsewhere.
	 */
	@Override
	public boolean onItemMenuClick(Track2 track, MenuItem item, int position) {
		switch (item.getItemId()) {
			case R.id.menu_locate:
				closeSearch();
				GeneralActivity.locateTrack(getContext(), track.getPosition(), track.getIndex());
				return true;
			case R.id.menu_enqueue:
				removeTrack(track);
				return true;
		}
		return false;
	}

	/**
	 * Setting the text triggers queryWatcher, which runs a new search. Recording the query first
	 * moves it to the top of the history.
	 */
	@Override
	public void onQueryClick(String query, int position) {
		history.addQuery(query);
		binding.searchEdit.setText(query);
		binding.searchEdit.setSelection(query.length());
	}

	@Override
	public void onQueryLongClick(String query, int position) {
		showRemoveHistoryDialog(position);
	}

	private void openSearch() {
		anchorView = getAnchorView();
		// Null first, then onQueryChanged reads the text box again and starts a search on it.
		query = null;
		onQueryChanged(binding.searchEdit.getText());
		// An overlay that is already visible (restored state) is not animated again.
		if (binding.rootLayout.getVisibility() != View.VISIBLE) {
			binding.rootLayout.setVisibility(View.VISIBLE);
			transition.animateOpen(binding.contentRoot, anchorView);
		}
		binding.searchEdit.requestFocus();
		// Posted so that the keyboard request runs after the focus change has taken effect.
		binding.searchEdit.post(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(binding.searchEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		// Installs a new empty RecentQueriesAdapter as the list's adapter. showResults fills it or
		// switches back to results.
		setupRecentAdapter();

	}

	/**
	 * Reports NONE before onCreate has built a transition. Each animation end sets the state to
	 * null, and NONE is passed as the fallback for that case.
	 */
	public SearchState getTransitionState() {
		if (transition == null) return SearchState.NONE;
		return Utils.requireFirstNonNull(transition.getState(), SearchState.NONE);
	}

	public void cancelTransition() {
		if (transition != null) {
			transition.cancel();
		}
	}

	/**
	 * Always hides the keyboard. The close animation starts only when the overlay is fully open,
	 * and not when a close is already under way.
	 */
	public void closeSearch() {
		inputMethodManager.hideSoftInputFromWindow(binding.searchEdit.getWindowToken(), 0);
		if (isSearchOpen() && transition.getState() != SearchState.CLOSING) {
			View anchorView = getAnchorView();
			transition.animateClose(binding.contentRoot, anchorView);
		}
		// Reset so that results are bound again the next time the search opens.
		tracksHash = 0;
	}

	private View getAnchorView() {
		if (anchorView == null) {
			Toolbar toolbar = (Toolbar) ViewFinder.findActivityView(getActivity(), R.id.toolbar);
			anchorView = toolbar.findViewById(R.id.menu_search);
		}
		return anchorView;
	}

	/**
	 * An overlay that is still opening or closing does not count as open.
	 */
	private boolean isSearchOpen() {
		return binding.rootLayout.getVisibility() == View.VISIBLE && getTransitionState() == SearchState.NONE;
	}

	private void showRemoveHistoryDialog(int position) {
		// The tag check stops repeated long presses from stacking several dialogs.
		if (getChildFragmentManager().findFragmentByTag("RemoveDialog") == null) {
			RemoveTrackDialog.newInstance(position).show(getChildFragmentManager(), "RemoveDialog");
		}
	}

	private void setupRecentAdapter() {
		recentAdapter = new RecentQueriesAdapter();
		recentAdapter.setListener(this);
		binding.searchList.setAdapter(recentAdapter);
	}

	private void onQueryChanged(CharSequence s) {
		// The erase button shows only while there is text.
		binding.searchErase.setVisibility(Utils.toVisibility(!TextUtils.isEmpty(s)));
		query = s.toString();
		tracksLoader.filter(query);
	}

	/**
	 * An empty query with no results shows the history, and the list is hidden when there is none.
	 * Otherwise the results are shown, and the list is hidden when nothing matched.
	 */
	private void showResults(List<Track2> tracks) {
		if (tracks == null) tracks = new ArrayList<>();
		if (tracks.size() == 0 && TextUtils.isEmpty(query)) {

			List<String> recentQueries = history.getQueryList();
			// The adapter is created here too, because a search can publish before openSearch has
			// set one up.
			if (recentAdapter == null) {
				setupRecentAdapter();
			}
			recentAdapter.setQueries(recentQueries);
			if (binding.searchList.getAdapter() != recentAdapter) {
				binding.searchList.setAdapter(recentAdapter);
			}
			binding.searchList.setVisibility(Utils.toVisibility(recentQueries.size() != 0));
		} else {
			// Same results already shown: nothing to rebind
			int hashCode = tracks.hashCode();
			// List.hashCode mixes in each element's hash, so an equal list published again yields
			// the same value.
			if (hashCode == tracksHash && binding.searchList.getAdapter() instanceof SearchResultsAdapter)
				return;
			tracksHash = hashCode;
			if (resultsAdapter == null) {
				resultsAdapter = new SearchResultsAdapter(getContext());
				resultsAdapter.setListener(this);
			}
			resultsAdapter.setItems(tracks);
			if (binding.searchList.getAdapter() != resultsAdapter) {
				binding.searchList.setAdapter(resultsAdapter);
			}
			binding.searchList.setVisibility(Utils.toVisibility(tracks.size() != 0));
		}
	}

	/**
	 * An empty query returns at once without calling the client, which leads showResults to the
	 * history branch. A null result from the client becomes an empty list.
	 */
	private List<Track2> searchTracks(CharSequence query) {
		if (TextUtils.isEmpty(query)) return new ArrayList<>();
		List<Track2> tracks = client.loadPlaylistEntriesBySearch(0,
		                      query.toString(), null);
		return (tracks != null)? tracks : new ArrayList<Track2>();
	}

	private void removeTrack(Track2 track) {
		// Puts the track in the play queue. On success, a hint is shown when
		// playerState.isPaused() is true, before the base class's own success handling.
		client.enqueueTrack(track.getIndex(),
				new LifecycleTask<Void>(getActivity(), getProgressView()) {
					@Override
					public void onSuccess(@Nullable Void aVoid) {
						// After enqueueing, a hint is shown if repeat is on, then the base success
						// handling runs.
						// isPaused() holds the player's repeat flag (see AimpRemoteController.parsePlayerState).
						if (playerState.isPaused()) {
							PlaylistQueueController.showRepeatHint(SearchFragment.this.getActivity());
						}
						super.onSuccess(aVoid);
					}
				});
	}

	/**
	 * Writes the removal to preferences first, then reloads the list shown from what was stored.
	 */
	private void removeHistoryItem(int position) {
		history.removeQuery(position);
		if (recentAdapter != null) {
			recentAdapter.setQueries(history.getQueryList());
		}
	}

	/**
	 * Stops any running reveal first, so that its end listener does not act on a fragment that is
	 * being removed.
	 */
	public void resetSearch() {
		cancelTransition();
		hideWithAnimation(binding.contentRoot);
	}

	private void hideWithAnimation(final View contentRoot) {
		contentRoot.setVisibility(View.INVISIBLE);
		binding.rootLayout.setVisibility(View.INVISIBLE);
		// commitAllowingStateLoss lets the removal go through even after the state has been saved,
		// which can happen when an animation ends late.
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	/**
	 * NONE means idle. A running animation is OPENING or CLOSING.
	 */
	public enum SearchState {
		OPENING, CLOSING, NONE;
	}

	/**
	 * Confirmation dialog for deleting one history entry. The entry's position is kept in the
	 * arguments, so it survives recreation.
	 */
	public static class RemoveTrackDialog extends BaseDialogFragment {

		public static RemoveTrackDialog newInstance(int position) {
			Bundle args = new Bundle();
			args.putInt("position", position);
			RemoveTrackDialog fragment = new RemoveTrackDialog();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getContext()).setMessage(R.string.search_remove_item_msg)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is shown through the child fragment manager, so its
							// parent fragment is the SearchFragment.
							int position = getArguments().getInt("position");
							((SearchFragment) getParentFragment()).removeHistoryItem(position);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create();
		}
	}

	/**
	 * Runs the circular reveal animations and records which one is running in state.
	 */
	private class SearchTransition {
		private Animator animator;
		/**
		 * Set when an animation starts and set back to null in its end listener.
		 */
		private SearchState state;

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void animateClose(final View contentRoot, View anchorView) {
			state = SearchState.CLOSING;
			PointF offset = positioner.getOffsetBetween(contentRoot, anchorView);
			// Centre = anchor offset + half the anchor size, e.g. offset (300, 20) with a 48×48
			// button gives (324, 44). The radius shrinks from the larger side of the content to 0.
			animator = ViewAnimationUtils.createCircularReveal(contentRoot,
					(int) (offset.x + anchorView.getWidth()/2),
					(int) (offset.y + anchorView.getHeight()/2),
					Math.max(contentRoot.getWidth(), contentRoot.getHeight()) , 0);
			// Set visible so the shrinking circle can be seen, even if the content had been
			// hidden.
			contentRoot.setVisibility(View.VISIBLE);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// The fragment is removed once the circle has shrunk to nothing.
					state = null;
					hideWithAnimation(contentRoot);
				}
			});
			animator.start();
		}

		public boolean isAnimating() {
			return animator != null;
		}
		public SearchState getState() {
			return state;
		}
		/**
		 * Cancelling an Animator still calls onAnimationEnd on its listeners.
		 */
		public void cancel() {
			if (isAnimating()) {
				animator.cancel();
				animator = null;
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void animateOpen(View contentRoot, View anchorView) {
			// The radius grows from 0 to the content's larger side, e.g. 1600 for a 1080×1600
			// view.
			state = SearchState.OPENING;
			PointF offset = positioner.getOffsetBetween(contentRoot, anchorView);
			animator = ViewAnimationUtils.createCircularReveal(contentRoot,
					(int) (offset.x + anchorView.getWidth()/2),
					(int) (offset.y + anchorView.getHeight()/2),
					0, Math.max(contentRoot.getWidth(), contentRoot.getHeight()));
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					state = null;
					animator = null;
				}
			});
			// Made visible before start so that the first frame is clipped by the reveal rather
			// than blinking in.
			contentRoot.setVisibility(View.VISIBLE);
			animator.start();
		}
	}

	/**
	 * Version for platforms without circular reveal. Its state always stays null, which
	 * getTransitionState reports as NONE.
	 */
	private class SearchTransitionLegacy extends SearchTransition {
		@Override
		public void animateClose(final View contentRoot, View anchorView) {
			hideWithAnimation(contentRoot);
		}

		@Override
		public void animateOpen(View contentRoot, View anchorView) {
			contentRoot.setVisibility(View.VISIBLE);
		}

		/**
		 * Has nothing to cancel, since no animator is ever started.
		 */
		@Override
		public void cancel() {

		}
	}
}
