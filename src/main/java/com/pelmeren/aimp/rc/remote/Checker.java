/*
 * Refreshes the app's copy of AIMP state in one background pass, with one inner updater per kind
 * of data. Playlists are fetched first, then the panel state and current track, then the queue,
 * each through the Controller. Fetched data stays inside the updaters until onPostExecute, which
 * writes it to AimpState on the main thread, and only if every fetch completed. Each updater that
 * saw a change then broadcasts its events. A started and a finished broadcast bracket each run,
 * and the finished one carries the failure flag and the list of changed events.
 */
package com.pelmeren.aimp.rc.remote;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.PanelState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.PlaylistsHolder;
import com.pelmeren.aimp.rc.aimp.storage.ReceivedSongInfo;
import com.pelmeren.aimp.rc.aimp.storage.SimplePlaylistsHolder;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.fragments.dialogs.ProgressFragment;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.queue.QueueItem;

import java.util.ArrayList;
import java.util.List;

public class Checker extends AimpUpdateTask {

	/**
	 * Shared across instances, so check refuses to start another run until finishUpdate clears the
	 * flag.
	 */
	private static boolean mChecking;

	public static final String EVENT_LISTS_PRE_UPDATE = "com.pelmeren.aimp.rc.LISTS_PRE_UPDATE";

	public static final String EVENT_UPDATE_STARTED = "com.pelmeren.aimp.rc.CHECKER_STARTED";
	public static final String EVENT_UPDATE_FINISHED = "com.pelmeren.aimp.rc.CHECKER_FINISHED";

	public static final String EXTRA_EVENTS = "update_events";
	public static final String EXTRA_IS_CHECKER = "is_checker";
	public static final String EXTRA_PLAYLISTS_NEW_SIZE = "newSize";
	public static final String EXTRA_PLAYLISTS_OLD_SIZE = "oldSize";
	public static final String EXTRA_POSSIBLE_RDS_UPDATE = "possible_rds_update";
	public static final String EXTRA_REASON = "trigger_reason";
	public static final String EXTRA_UPDATE_FAILED = "update_failed";

	public static final int REASON_CONNECTION = 3;
	private static final String TAG = Checker.class.getSimpleName();

	public static final int REASON_NONE = -1;
	public static final int REASON_PLAYLISTS = 0;
	public static final int REASON_SCREEN = 2;
	public static final int REASON_USER = 1;

	public static void check(AimpRc aimpRc, FragmentManager fragmentManager, int reason) {
		// Calls made while a run is active are dropped, not queued.
		if (!mChecking) new Checker(aimpRc, fragmentManager, reason).execute();
	}

	public static boolean isChecking() {
		return mChecking;
	}

	/**
	 * Order matters: ListsUpdater builds mPlaylistsHolder, which StateUpdater then passes to
	 * getTrackInfoInclCover.
	 */
	private AbstractUpdater[] mUpdaters = new AbstractUpdater[] {
			new ListsUpdater(),
			new StateUpdater(),
			new QueueUpdater() };
	private Controller mControl;
	private AimpState mAimpState;
	private AimpRc mAimpRc;
	private ArrayList<String> mUpdateEvents = new ArrayList<String>();
	private FragmentManager mFragmentManager;
	private int mReason;
	private PlaylistsHolder mPlaylistsHolder;
	private Context mContext;
	private boolean mShowDialog;
	private Intent mUpdateIntent;
	/**
	 * True if all updaters finished their work without errors.
	 */
	private boolean mUpdateSucceed;

	private Checker(AimpRc aimpRc, FragmentManager fragmentManager, int reason) {
		// Every broadcast in a run copies this intent, so all of them carry trigger_reason and
		// is_checker. They also carry extras added later, such as possible_rds_update.
		mUpdateIntent = new Intent().putExtra(EXTRA_REASON, reason);
		mUpdateIntent.putExtra(EXTRA_IS_CHECKER, true);
		mReason = reason;
		mAimpRc = aimpRc;
		mAimpState = aimpRc.getAimpState();
		mControl = aimpRc.getController();
		mContext = aimpRc.getApplicationContext();
		// A null FragmentManager gives a silent run with no progress dialog and no toast.
		mShowDialog = fragmentManager != null;
		mFragmentManager = fragmentManager;
	}

	@Override
	protected void doBackgroundRequest() {
		for (AbstractUpdater updater : mUpdaters) {
			ensureNotCancelled();
			updater.updateData();
		}
		// Once all fetches are done, the back key no longer cancels. mUpdateSucceed is reached
		// only if no updater threw.
		setCancelable(false);
		mUpdateSucceed = true;
	}

	private void publishData() {
		for (AbstractUpdater updater : mUpdaters) {
			updater.publishResult(mUpdateEvents);
		}
		mAimpRc.setAimpClosed(false);
	}

	private void finishUpdate() {
		// dismissAllowingStateLoss avoids an exception if the host has already saved its state
		// when the run ends.
		if (isFragmentAvailable()) getProgressFragment().dismissAllowingStateLoss();

		mChecking = false;
		Intent broadcastIntent = new Intent(mUpdateIntent)
		.setAction(EVENT_UPDATE_FINISHED)
		.putExtra(EXTRA_UPDATE_FAILED, mTaskFailed)
		.putStringArrayListExtra(EXTRA_EVENTS, mUpdateEvents);
		Utils.sendBroadcast(broadcastIntent, mContext);
	}

	private boolean isFragmentAvailable() {
		return getProgressFragment() != null && getProgressFragment().isAdded();
	}

	@Override
	protected void onCancelled() {
		finishUpdate();
	}

	@Override
	protected void onPostExecute(Void result) {
		// Data is published before finishUpdate, so receivers of the finished broadcast see the
		// new AimpState and the full event list.
		if (mUpdateSucceed) publishData();
		finishUpdate();
		if (isFragmentAvailable()) {
			if (mTaskFailed) Toast.makeText(mContext, R.string.checker_not_updated, Toast.LENGTH_SHORT).show();
			else Toast.makeText(mContext, R.string.checker_refreshed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPreExecute() {
		mChecking = true;

		if (mShowDialog) {
			ProgressFragment dialog = new ProgressFragment();
			dialog.setMessage(mContext.getString(R.string.checker_refreshing));
			setProgressFragment(dialog);
			setCancelListener(dialog);
			dialog.show(mFragmentManager, null);
		}

		Utils.sendBroadcast(
				new Intent(mUpdateIntent).setAction(EVENT_UPDATE_STARTED),
				mContext);
	}

	private abstract class AbstractUpdater {
		private boolean mUpdated;

		protected abstract String[] getEvents();

		public boolean isUpdated() {
			return mUpdated;
		}

		/**
		 * Adds this updater's event names to the shared list only when it saw a change. That list
		 * ends up in the finished broadcast.
		 */
		public final void publishResult(List<String> eventList) {
			if (isUpdated()) {
				publishData();
				for (String event : getEvents()) {
					eventList.add(event);
				}
			}
		}

		protected abstract void publishData();

		protected void setUpdated(boolean updated) {
			mUpdated = updated;
		}

		public abstract void updateData();
	}

	private class ListsUpdater extends AbstractUpdater {
		private final String[] EVENTS = {"com.pelmeren.aimp.rc.events.LISTS_CHANGED"};
		private List<Playlist> mNewPlaylists;

		@Override
		protected String[] getEvents() {
			return EVENTS;
		}

		@Override
		protected void publishData() {
			Intent intent = new Intent(mUpdateIntent)
			.setAction(EVENTS[0]);
			// Sizes are read before setPlaylists, so oldSize still reflects the previous list. For
			// example, going from 5 to 4 playlists gives oldSize 5 and newSize 4.
			putSizesInfo(intent);

			mAimpState.setPlaylists(mNewPlaylists);
			Utils.sendBroadcast(intent, mContext);
		}

		private void putSizesInfo(Intent intent) {
			intent.putExtra(EXTRA_PLAYLISTS_OLD_SIZE, mAimpState.getPlaylists().size());
			intent.putExtra(EXTRA_PLAYLISTS_NEW_SIZE, mNewPlaylists.size());
		}

		@Override
		public void updateData() {
			ensureNotCancelled();

			mNewPlaylists = mControl.getPlaylistsList(null, Utils.getCurrentPlaylistsComparator());
			// For playlist-triggered checks the thread waits 1.5 s after fetching the list. An
			// interrupt during the wait is swallowed, and a later ensureNotCancelled ends a
			// cancelled run.
			if (mReason == REASON_PLAYLISTS) {
				try {Thread.sleep(1500);}
				catch (InterruptedException e) {}
			}
			// Fewer playlists counts as a change on its own, because a removed playlist fails none
			// of the per-playlist CRC checks below.
			boolean changed = mNewPlaylists.size() < mAimpState.getPlaylists().size();
			List<Integer> changedList = new ArrayList<Integer>();
			//updating playlists' content
			for (int i = 0; i < mNewPlaylists.size(); i++) {
				Playlist playlist = mNewPlaylists.get(i);
				Playlist oldPlaylist = mAimpState.getPlaylist(playlist.getId());
				// Playlists are matched by id. A new id or a different CRC fetches the songs
				// again; otherwise the old song list is reused without a request.
				if (oldPlaylist == null || oldPlaylist.getCrc() != playlist.getCrc()) {
					ensureNotCancelled();

					List<Song> songs = mControl.getPlaylist(playlist.getId(), null);
					playlist.setSongs(songs);
					changed = true;
					// Records positions in the new list, which isRdsChange compares with the same
					// positions in the old list.
					changedList.add(i);
				} else {
					playlist.setSongs(oldPlaylist.getSongs());
				}
			}

			// if possible change in rds station
			if (isRdsChange(changedList)) mUpdateIntent.putExtra(EXTRA_POSSIBLE_RDS_UPDATE, true);

			mPlaylistsHolder = new SimplePlaylistsHolder(mNewPlaylists);
			// User-requested and reason-less checks publish the lists even when nothing changed.
			// The pre-update broadcast is sent from the background thread, before AimpState is
			// replaced.
			if ((changed || mReason == REASON_USER || mReason == REASON_NONE)) {
				Intent intent = new Intent(EVENT_LISTS_PRE_UPDATE);
				putSizesInfo(intent);
				Utils.sendBroadcast(intent, mContext);
				setUpdated(true);
			} else {
				setUpdated(false);
			}
		}

		private boolean isRdsChange(List<Integer> changedList) {
			// A possible radio-text update needs an unchanged playlist count and one or two
			// changed playlists. For example, with 3 playlists and changedList [1], only playlist
			// 1 is compared song by song.
			if (mNewPlaylists.size() == mAimpState.getPlaylists().size()
						&& changedList.size() != 0
						&& changedList.size() <= 2) {
				for (Integer listIndex : changedList) {
					if (checkRdsChanges(mNewPlaylists.get(listIndex), mAimpState.getPlaylists().get(listIndex))) return true;
				}
			}
			return false;
		}

		private boolean checkRdsChanges(Playlist p1, Playlist p2) {
			boolean rds = false;
			// True when both playlists hold the same song ids in the same order, meaning the CRC
			// changed without any song being added, removed or moved.
			if (p1.getSongs().size() == p2.getSongs().size()) {
				rds = true;
				for (int i = 0; i < p1.getSongs().size(); i++) {
					Song s1 = p1.getSongs().get(i);
					Song s2 = p2.getSongs().get(i);
					if (s1.getId() != s2.getId()) {
						rds = false;
						break;
					}
				}
			}
			return rds;
		}
	}

	private class QueueUpdater extends AbstractUpdater {
		private final String[] EVENTS = {"com.pelmeren.aimp.rc.events.QUEUE_CHANGED"};
		private List<QueueItem> mNewQueue;

		@Override
		protected String[] getEvents() {
			return EVENTS;
		}

		@Override
		protected void publishData() {
			mAimpState.getQueueManager().setQueue(mNewQueue);
			Utils.sendBroadcast(new Intent(mUpdateIntent).setAction(EVENTS[0]), mContext);
		}

		@Override
		public void updateData() {
			ensureNotCancelled();
			mNewQueue = mControl.getQueuedItems(null);
			// A null queue becomes an empty list, and the queue is always marked updated, so
			// QUEUE_CHANGED is sent on every successful run.
			if (mNewQueue == null) mNewQueue = new ArrayList<QueueItem>();
			setUpdated(true);
		}
	}

	private class StateUpdater extends AbstractUpdater {
		private final String[] EVENTS = {
				"com.pelmeren.aimp.rc.events.SONG_CHANGED",
				"com.pelmeren.aimp.rc.events.SONG_PAUSED",
				"com.pelmeren.aimp.rc.events.OTHERS_CHANGED",
		};

		private PanelState mNewPanelState;
		private ReceivedSongInfo mNewCurrentSong;

		@Override
		protected String[] getEvents() {
			return EVENTS;
		}

		@Override
		protected void publishData() {
			mAimpState.setPanelState(mNewPanelState);
			mAimpState.setCurrentSong(mNewCurrentSong);

			// OTHERS_CHANGED and SONG_PAUSED go out before SONG_CHANGED. Only SONG_CHANGED carries
			// cover_changed, the flag CoverReceiver.onSongChanged checks.
			Utils.sendBroadcast(new Intent(mUpdateIntent).setAction(EVENTS[2]), mContext);
			Utils.sendBroadcast(new Intent(mUpdateIntent).setAction(EVENTS[1]), mContext);
			Utils.sendBroadcast(new Intent(mUpdateIntent).setAction(EVENTS[0]).putExtra("cover_changed", true), mContext);
		}

		@Override
		public void updateData() {
			ensureNotCancelled();
			mNewPanelState = mControl.getPanelState(null);

			ensureNotCancelled();
			// Uses the mPlaylistsHolder built by ListsUpdater, so this updater must run after it.
			mNewCurrentSong = mControl.getTrackInfoInclCover(mNewPanelState.getTrackId(),
					CoverArt.getDefaultHeight(),
					CoverArt.getDefaultWidth(),
					mPlaylistsHolder, null);
			// Marked updated when either the panel state or the current track differs, by equals,
			// from what AimpState holds.
			setUpdated(!mNewPanelState.equals(mAimpState.getPanelState()) 
								|| !mNewCurrentSong.equals(mAimpState.getCurrentSong()));
		}
	}
}
