/*
 * Loads cover art for the current track through the data client into the shared playlist store and
 * announces changes with a synchronous local COVER_CHANGED broadcast. Loads go through
 * loadCoverBitmap, which checks the cover settings and network, defers while the host is paused,
 * and otherwise asks for a square image; CoverCallback then tracks the loading flag, stores the
 * artwork and broadcasts. Track changes, cover preference changes and explicit reloads start
 * loads, and a failure or disabled covers clear the stored artwork.
 */
package com.pelmeren.aimp.rc.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

/**
 * Controls cover art specifics
 */
public class CoverController implements SharedPreferences.OnSharedPreferenceChangeListener {
	private PlaybackState2 playerController;
	private AimpRemoteController imageLoader;
	private final ControllerHost playerState;

	private boolean coverLoading;
	private boolean coverPending;
	private LifecycleTask<CoverArt> coverCallback;
	private Context context;

	public CoverController(Context context, ControllerHost playerState) {
		this.context = context;
		this.playerController = AppContext.getPlaylistStore();
		this.imageLoader = AppContext.getDataClient();
		this.playerState = playerState;
		
		this.coverCallback = new CoverCallback(this.context);

		// Registered here; unregisterPreferenceListener removes it again when the controller is no
		// longer needed.
		registerPreferenceListener();
	}

	private void registerPreferenceListener() {
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);	
	}

	public void unregisterPreferenceListener() {
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
	}

	public void reloadCover() {
		// The stored artist value doubles as the cover key.
		loadCover(playerController.getArtist());
	}

	public void loadCover(String key) {
		loadCoverBitmap(key, playerController.getArtwork().getSmall());
	}

	public boolean hasCover() {
		// True whenever a cover key is stored, even before any image finishes loading.
		return playerController.getArtist() != null;
	}

	private void loadCoverBitmap(String key, Bitmap localArt) {
		// Covers turned off, no suitable network or an empty key clear any stored art and
		// broadcast the change instead of loading.
		if (!isCoverEnabled() || TextUtils.isEmpty(key)) {
			clearCover();
			return;
		}
		
		/* postpone cover loading while the host reports it is paused */
		if (playerState.isPaused()) {
			// Only the pending flag is kept; isCoverPending exposes it to callers so the load can
			// be asked for again later.
			coverPending = true;
			return;
		} else {
			coverPending = false;
		}

		AimpRemoteController.CoverImage image = new AimpRemoteController.CoverImage();
		// Requests a square image sized from a dimension resource, passing the current small
		// bitmap along.
		image.height = image.width = context.getResources().getDimensionPixelSize(R.dimen.cover_notif_preview_hw);
		image.bitmap = localArt;
		imageLoader.loadCover(key, image, coverCallback);
	}

	public boolean isCoverLoading() {
		return coverLoading;
	}

	public boolean isCoverEnabled() {
		boolean showCovers = AppSettings.getInstance().isCovers();
		boolean wifiOnly = AppSettings.getInstance().isCoversWifiOnly();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Needs an active network and the covers setting; with wifi-only on, the active network
		// must also be Wi-Fi.
		return activeNetwork != null && showCovers && (!wifiOnly || (wifiOnly && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI));
	}

	public void onTrackChanged(Intent intent, PlayerFlags flags, String trackAlbum) {
		// A reload is needed when the shuffle flag differs from the stored one or the new key
		// differs from the stored artist. Example: same shuffle, stored key X and new key X gives
		// no reload; new key Y reloads.
		boolean trackOrPlaylistChanged = flags.isShuffle() != playerController.isShuffle();
		if (!trackOrPlaylistChanged && TextUtils.equals(playerController.getArtist(), trackAlbum)) {
			trackOrPlaylistChanged = false;
		} else {
			trackOrPlaylistChanged = true;
		}
		// A null key means no cover for the track, so the stored artwork is dropped without a
		// broadcast.
		boolean artistChanged = trackAlbum != null;

		if (trackOrPlaylistChanged && artistChanged) {
			// Marks the outgoing intent so its receivers can see a cover load has started; the old
			// large image is cleared before the new load.
			intent.putExtra("coverLoading", true);
			playerController.getArtwork().setLarge(null);
			loadCoverBitmap(trackAlbum, playerController.getArtwork().getSmall());
		} else if (!artistChanged) {
			playerController.setArtwork(null);
		}
	}

	public boolean isCoverPending() {
		return coverPending;
	}

	/**
	 * Raw LifecycleTask for cover results: onStart raises coverLoading, onSuccess stores the
	 * artwork, onResult lowers the flag and broadcasts, and errors clear the cover.
	 */
	private class CoverCallback extends LifecycleTask {
		private CoverCallback(Context context) {
            super(context, null);
        }

		@Override public void showError(Exception error) {
			super.showError(error);
			clearCover();
		}

        @Override public void onSuccess(Object result) {
            applyArtwork((CoverArt) result);
        }

		@Override public void onResult(Object result) {
            finishLoading((CoverArt) result);
        }

        public void finishLoading(CoverArt cover) {
            super.onResult(cover);
            coverLoading = false;
            notifyCoverChanged();
        }

        @Override public void onStart() {
            super.onStart();
            coverLoading = true;
        }

        public void applyArtwork(CoverArt cover) {
            super.onSuccess(cover);
            playerController.setArtwork(cover);
        }
	}
	
	private void clearCover() {
		playerController.setArtwork(null);
		// Also empties the track's cover URI, unlike the preference path, which only drops the
		// artwork.
		playerController.getCurrentTrack().setCoverUri("");
		broadcastCoverChanged();
	}

	private void notifyCoverChanged() {
		broadcastCoverChanged();
	}

	private void broadcastCoverChanged() {
		// sendBroadcastSync runs matching receivers before returning, so listeners see the new
		// state at once.
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.pelmeren.aimp.rc.events.COVER_CHANGED"));
	}

	private void fetchCover() {
		// Asks for a cover URI for the current play mode at the default size, then loads it with
		// that URI as the key.
		imageLoader.getCoverUri(playerController.getPlayMode(), CoverArt.getDefaultWidth(),
				CoverArt.getDefaultHeight(), new LifecycleTask<String>(context, null)
				{
					@Override
					public void onSuccess(String s) {
						super.onSuccess(s);
						loadCover(s);
					}

					@Override
					public void showError(Exception error) {
						super.showError(error);
						clearCover();
					}
				});
	}

	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the two cover preferences matter here; turning covers off drops the artwork,
		// turning them on fetches a fresh cover.
		if (key.equals(context.getString(R.string.key_covers)) || key.equals(context.getString(R.string.key_covers_wifi_only))) {
			if (!isCoverEnabled()) {
				playerController.setArtwork(null);
				broadcastCoverChanged();
			} else {
				fetchCover();
			}
		}
	}
}
