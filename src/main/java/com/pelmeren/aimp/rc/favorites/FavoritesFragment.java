/*
 * Shows the saved favorites and lets the user play or delete them. When the view is created, the
 * list gets an empty adapter with a forced progress bar, and FavoritesLoader reads all rows off
 * the main thread; its result replaces the adapter's list. Tapping a favorite opens
 * FavoriteChooserSheet, which searches the player's playlists for matching tracks and hands the
 * chosen Track2 back through onSongChosen; that starts playback and closes the activity. Removing
 * a favorite drops its row from the list at once, while RemoveFavoriteTask deletes it from the
 * database and broadcasts the new count.
 */
package com.pelmeren.aimp.rc.favorites;

import android.app.Activity;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseDialogFragment;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.base.ClickableRecyclerAdapter;
import com.pelmeren.aimp.rc.binding.AbstractListBinding;
import com.pelmeren.aimp.rc.callbacks.Toggleable;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.views.AdvancedRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FavoritesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<FavoriteSong>>,
		ClickableRecyclerAdapter.ActionListener<FavoriteSong>, ChooserAdapter.ChooserListener, Toggleable {

	private AdvancedRecyclerView recyclerView;
	private ViewGroup contentView;

	@Override
	public String getTitle() {
		return getString(R.string.favourites);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		trackScreen("Activity_Favs");
	}

	@Override
	public void onItemClick(FavoriteSong model) {
		showChooser(model);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorites, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (AdvancedRecyclerView) findViewById(view, android.R.id.list);
		contentView = (ViewGroup) findViewById(view, R.id.favs_content);
		setupList(view);
		// Loader id 1 in this fragment's LoaderManager; initLoader reuses an existing loader with
		// that id instead of creating a second one.
		getLoaderManager().initLoader(1, null, this);
	}

	private FavoritesAdapter adapter;

	@Override
	public Loader<List<FavoriteSong>> onCreateLoader(int i, Bundle bundle) {
		return new FavoritesLoader(getContext());
	}

	@Override
	public void onLoadFinished(Loader<List<FavoriteSong>> loader, List<FavoriteSong> favoriteSongs) {
		showFavorites(favoriteSongs);
	}

	@Override
	public void onLoaderReset(Loader<List<FavoriteSong>> loader) {

	}

	@Override
	public void onSongChosen(Track2 model) {
		openTrack(model);
	}

	@Override
	public boolean onItemMenuClick(FavoriteSong item, MenuItem menuItem, int position) {
		if (menuItem.getItemId() == R.id.remove) {
			// The database delete runs in the background while the row is removed from the adapter
			// straight away, so the list does not wait for it.
			new RemoveFavoriteTask(item.getId()).execute();
			adapter.removeAt(position);
			return true;
		}
		// Other menu items are not consumed.
		return false;
	}


	@Override
	public void onToggle(boolean toggled) {

	}

	public static class FavoriteChooserSheet extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<List<Track2>> {

		private AbstractListBinding binding;
		private FavoriteSong favorite;
		private ChooserAdapter.ChooserListener listener;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The chooser callback is taken from the target fragment set in newInstance or from
			// the hosting activity.
			listener = (ChooserAdapter.ChooserListener) findListener(new Object[]{getTargetFragment(), activity});
		}

		@Override
		public View onCreateContentView(Bundle savedInstanceState) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View v = inflater.inflate(R.layout.sheet_fav_chooser, null);
			binding = DataBindingUtil.bind(v);
			// The favorite must be read here, before initLoader, because onCreateLoader reads its
			// artist and title.
			favorite = (FavoriteSong) Utils.getSerializable(getArguments(), "favoriteSong");
			binding.list.setLayoutManager(new LinearLayoutManager(getContext()));
			// Content stays hidden and the spinner stays shown until onLoadFinished has a result.
			binding.content.setVisibility(View.GONE);
			binding.progress.setVisibility(View.VISIBLE);
			setCancelable(true);
			getLoaderManager().initLoader(1, null, this);
			return v;
		}

		public static FavoriteChooserSheet newInstance(FavoriteSong favoriteSong, Fragment target) {
			Bundle args = new Bundle();
			args.putSerializable("favoriteSong", favoriteSong);
			FavoriteChooserSheet fragment = new FavoriteChooserSheet();
			fragment.setArguments(args);
			fragment.setTargetFragment(target, 0);
			return fragment;
		}

		@Override
		public Loader<List<Track2>> onCreateLoader(int id, Bundle args) {
			return new MatchingSongsLoader(getContext(), favorite.getArtist(), favorite.getTitle());
		}

		@Override
		public void onLoadFinished(Loader<List<Track2>> loader, List<Track2> models) {
			ChooserAdapter adapter = new ChooserAdapter(models, listener);
			binding.list.setAdapter(adapter);
			// An empty result shows the nothing-found view in place of the list.
			boolean foundSongs = models.size() != 0;
			binding.content.setVisibility(Utils.toVisibility(foundSongs));
			binding.progress.setVisibility(Utils.toVisibility(false));
			binding.nothingFound.setVisibility(Utils.toVisibility(!foundSongs));
			// Posted so the sheet is expanded only after the new list has been laid out.
			binding.rootLayout.post(new Runnable() {
				@Override
				public void run() {
					// 3 = expanded
					setSheetState((BottomSheetDialog) getDialog(), 3);
				}
			});
		}

		@Override
		public void onLoaderReset(Loader<List<Track2>> loader) {

		}

		private static class MatchingSongsLoader extends AsyncTaskLoader<List<Track2>> {

			private final String artist;
			private final String title;

			public MatchingSongsLoader(Context context, String artist, String title) {
				super(context);
				this.artist = artist;
				this.title = title;
			}

			@Override
			public List<Track2> loadInBackground() {
				return loadSongs();
			}

			protected void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not load by itself, and no result is cached here, so every
				// start runs a fresh search.
				forceLoad();
			}

			/**
			 * Runs two searches, one for the artist and one for the title. It keeps only hits
			 * where the other field also contains the favorite's value, using case-sensitive
			 * String.contains. For artist 'Muse' and title 'Uprising', a title hit 'Uprising' by
			 * 'Muse' is kept, but the same title by another artist is dropped. The LinkedHashSet
			 * keeps title-search hits first, in search order, and drops tracks that Track2's
			 * equality treats as already added.
			 */
			public List<Track2> loadSongs() {
				List<Track2> songsByArtist = AppContext.getDataClient().loadPlaylistEntriesBySearch(0, artist, null);
				List<Track2> songsByTitle = AppContext.getDataClient().loadPlaylistEntriesBySearch(0, title, null);
				Set<Track2> mergedResults = new LinkedHashSet<>();
				for (Track2 songFromTitle : songsByTitle) {
					if (songFromTitle.getArtist().contains(artist)) {
						mergedResults.add(songFromTitle);
					}
				}
				for (Track2 songFromArtist : songsByArtist) {
					if (songFromArtist.getTitle().contains(title)) {
						mergedResults.add(songFromArtist);
					}
				}
				return new ArrayList<>(mergedResults);
			}
		}
	}

	private class RemoveFavoriteTask extends AsyncTask<Void, Void, Integer> {

		private final int favoriteId;
		private final Context appContext;

		private RemoveFavoriteTask(int favoriteId) {
			this.favoriteId = favoriteId;
			// The application context is captured on the main thread when the task is built, so
			// the broadcast in onPostExecute does not need the fragment to still be attached.
			this.appContext = getContext().getApplicationContext();
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			FavoritesDatabase.getInstance().deleteById(favoriteId);
			// Counted after the delete, so the broadcast carries the size that remains.
			return FavoritesDatabase.getInstance().count();
		}

		@Override
		protected void onPostExecute(Integer newSize) {
			notifyChanged(newSize);
		}

		protected void notifyChanged(Integer newSize) {
			FavoritesDatabase.notifyFavsChanged(appContext, newSize);
		}

	}

	private void showChooser(FavoriteSong model) {
		FavoriteChooserSheet chooserFragment = FavoriteChooserSheet.newInstance(model, this);
		chooserFragment.show(getFragmentManager(), null);
	}

	private void openTrack(Track2 song) {
		UpdateService.acquire();
		// The activity closes right after the play request is sent, without waiting for its
		// result.
		AppContext.getDataClient().play(song.getIndex(), new LifecycleTask<Interval>(getContext(), null));
		getActivity().finish();
	}

	private void setupList(View view) {
		// The adapter starts empty so the list can be attached before the loader delivers.
		adapter = new FavoritesAdapter(new ArrayList<FavoriteSong>(), getActivity());
		adapter.setListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.bindViews(view);
		recyclerView.setAdapter(adapter);
		recyclerView.setForceProgressbar(true);
	}

	private void showFavorites(List<FavoriteSong> favorites) {
		// The progress bar forced on in setupList is released once data arrives, even if the list
		// is empty.
		recyclerView.setForceProgressbar(false);
		adapter.replaceFavorites(favorites);
	}

	private static class FavoritesLoader extends AsyncTaskLoader<List<FavoriteSong>> {

		public FavoritesLoader(Context context) {
			super(context);
		}

		@Override
		public List<FavoriteSong> loadInBackground() {
			return loadFavorites();
		}

		public List<FavoriteSong> loadFavorites() {
			// Runs on the loader's background thread, so the database read stays off the main
			// thread.
			return FavoritesDatabase.getInstance().loadAll();
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Forces a read on every start, since nothing is cached between loads.
			forceLoad();
		}
	}

}
