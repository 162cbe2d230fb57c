/*
 * Builds and posts the one status-bar notification that mirrors the remote player's state. The
 * constructor runs initNotification once, which creates the compact view and, on API 16+, the
 * expanded view, each wired to pause, previous, next and close broadcasts, and keeps one reusable
 * notification object. setNotificationState stores a new state and calls updateNotification only
 * when the state changes. updateNotification builds a fresh disconnected or syncing notification,
 * or refreshes the reused player notification through getNotification, then posts it under the
 * same id so it replaces the previous one. The state must be set before updateNotification runs,
 * because the switch needs a non-null value.
 */
package com.pelmeren.aimp.rc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.pelmeren.aimp.rc.activities.GeneralActivity;
import com.pelmeren.aimp.rc.aimp.AimpState;

public class CustomNotificationManager {
	
	public static enum NotificationState { CONNECTING, CONNECTED, DISCONNECTED }
	
	public static final String EVENT_NEXT = "com.pelmeren.aimp.rc.events.NEXT";
	public static final String EVENT_PAUSE = "com.pelmeren.aimp.rc.events.PAUSE";
	public static final String EVENT_PREV = "com.pelmeren.aimp.rc.events.PREV";
	
	/**
	 * True on API 16 and above, where the expanded view exists and the cover is drawn inside the
	 * custom views rather than set as largeIcon.
	 */
	public static final boolean isJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	
	/**
	 * Every notify call uses this id, so the connecting, disconnected and player notifications
	 * replace each other rather than stacking.
	 */
	private static final int NOTIFICATION_ID = 126;
	
	private Context mContext;
	private AimpState mAimpState;
	
	private Notification mNotification;
	private RemoteViews mRemoteView, mBigRemoteView;
	private NotificationManager mNotificationManager;

	/**
	 * mCoverPreview is read only before API 16, as the largeIcon; mDefaultNotifCover is its
	 * fallback when no preview is set.
	 */
	private Bitmap mCoverPreview, mDefaultNotifCover;

	private NotificationState mNotificationState;
	
	/**
	 * Set by setForegroundEnabled and never cleared here; while true, any state other than
	 * CONNECTED forces the disconnected small icon.
	 */
	private boolean mForeground;
	
	public CustomNotificationManager(Context context, AimpState aimpState) {
		mContext = context;
		mAimpState = aimpState;
		
		initNotification();
	}
	
	/**
	 * Yields null when there is no cover art, which setNotifCover turns into the bundled default
	 * cover.
	 */
	private Bitmap getCover() {
		return (mAimpState.getCoverArt() != null) ? mAimpState.getCoverArt().getCover() : null;
	}
	
	/**
	 * Built anew on each call: tapping it brings GeneralActivity forward, reusing an instance
	 * already on top, and its single action broadcasts DOWN.
	 */
	private Notification getDisconnectedNotification() {
		final Intent exIntent = new Intent(mContext, GeneralActivity.class);
		exIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent launchPendIntent = PendingIntent.getActivity(mContext, 0, exIntent, 0);	
		PendingIntent closePending = PendingIntent.getBroadcast(mContext, 0, new Intent("com.pelmeren.aimp.rc.DOWN"), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(mContext)
		        .setContentTitle(mContext.getString(R.string.notif_disconnected))
		        .setContentText(mContext.getString(R.string.notif_press_hint))
		        .setSmallIcon(R.drawable.notif_icon_small_disconnected)
		        .setContentIntent(launchPendIntent)
				.addAction(R.drawable.close_icon, mContext.getString(R.string.notif_close_app), closePending);
		
		return mBuilder.build();
	}
	
	/**
	 * Shares the disconnected title but shows a sync subtitle and a refreshing icon, with no
	 * action buttons.
	 */
	private Notification getUpdatingNotification() {
		final Intent exIntent = new Intent(mContext, GeneralActivity.class);
		exIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent launchPendIntent = PendingIntent.getActivity(mContext, 0, exIntent, 0);	
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(mContext)
		        .setContentTitle(mContext.getString(R.string.notif_disconnected))
		        .setContentText(mContext.getString(R.string.notif_sync_in_progress_subtitle))
		        .setSmallIcon(R.drawable.refreshing)
		        .setContentIntent(launchPendIntent);
		
		return mBuilder.build();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public Notification getNotification(boolean showTicker) {
		if (mNotification == null || mAimpState == null) return null;
		if (mAimpState.isPlaying()) {
			mRemoteView.setImageViewResource(R.id.notif_pause, R.drawable.notif_pause);
			mNotification.icon = R.drawable.notif_icon_small_playing;
			if (isJellyBean)
				mBigRemoteView.setImageViewResource(R.id.notif_exp_pause, R.drawable.notif_pause);
		} else {
			mRemoteView.setImageViewResource(R.id.notif_pause, R.drawable.play);
			mNotification.icon = R.drawable.notif_icon_small_paused;
			if (isJellyBean) 
				mBigRemoteView.setImageViewResource(R.id.notif_exp_pause, R.drawable.play);
		}

		// Runs after the playing/paused choice, so when foreground is enabled and the state is not
		// CONNECTED, this icon overrides both.
		if (mForeground && mNotificationState != NotificationState.CONNECTED) {
			mNotification.icon = R.drawable.notif_icon_small_disconnected;
		}
		// Before API 16 there is no custom cover slot, so the preview bitmap, or the default
		// cover, goes into largeIcon.
		if (isJellyBean)
			setNotifCover(mRemoteView, R.id.notif_cover_img, getCover());
		else 
			mNotification.largeIcon = (mCoverPreview != null) ? mCoverPreview : mDefaultNotifCover;
		
		String nTitle = null, nDescr = null; 
		
		if (mAimpState != null) {
			nTitle = mAimpState.getCurrentSong().getTitle();
			nDescr = mAimpState.getCurrentSong().getArtist();
		}
		mRemoteView.setTextViewText(R.id.notif_title, nTitle);		
		mRemoteView.setTextViewText(R.id.notif_descr, nDescr);
		
		if (isJellyBean) {
			mBigRemoteView.setTextViewText(R.id.notif_exp_title, nTitle);		
			mBigRemoteView.setTextViewText(R.id.notif_exp_descr, nDescr);
			setNotifCover(mBigRemoteView, R.id.notif_exp_cover, getCover());
		}
		// With a song titled "Intro" by "Band", the ticker reads "Intro - Band"; setting null
		// stops later refreshes from announcing the song again.
		if (showTicker) {
			mNotification.tickerText = nTitle + " - " + nDescr;
		} else {
			mNotification.tickerText = null;
		}
		return mNotification;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void initNotification() {
		
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		

		final Intent exIntent = new Intent(mContext, GeneralActivity.class);
		exIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent PendIntent = PendingIntent.getActivity(mContext, 0, exIntent, 0);
		
		// Devices below API 16 get a separate compact layout without the expanded view.
		mRemoteView = new RemoteViews(mContext.getPackageName(), (isJellyBean) ? R.layout.notification : R.layout.notification_ics);
		// This same pause broadcast is also bound to the expanded view's pause button below.
		PendingIntent PausePending = PendingIntent.getBroadcast(mContext, 0, new Intent(EVENT_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteView.setOnClickPendingIntent(R.id.notif_pause, PausePending);
		// Every broadcast here uses request code 0, but their actions differ, so each gets a
		// distinct PendingIntent.
		PendingIntent ClosePending = PendingIntent.getBroadcast(mContext, 0, new Intent("com.pelmeren.aimp.rc.DOWN"), PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteView.setOnClickPendingIntent(R.id.notif_close, ClosePending);
		
		
		Bitmap LauncherIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
		// The default cover is decoded at most once and kept for the largeIcon fallback.
		if (mDefaultNotifCover == null)
			mDefaultNotifCover = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notif_cover);
			
		// The framework builder is used on API 16+ and the support builder on older devices; both
		// take the compact RemoteViews as content.
		if (isJellyBean) {
			Notification.Builder mNotifBuilder = new Notification.Builder(mContext)
					.setSmallIcon(R.drawable.notif_icon_small)
					.setContentIntent(PendIntent)
					.setLargeIcon(LauncherIcon)
					.setContent(mRemoteView);
			mNotification = mNotifBuilder.build();
		} else {
			NotificationCompat.Builder mNotifBuilder = new NotificationCompat.Builder(mContext)
					.setSmallIcon(R.drawable.notif_icon_small)
					.setContentIntent(PendIntent)
					.setLargeIcon(LauncherIcon)
					.setContent(mRemoteView);
			mNotification = mNotifBuilder.build();
		}

		// The expanded layout is attached through bigContentView and carries its own close, pause,
		// previous and next buttons.
		if (isJellyBean) {
			mBigRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_expanded);
			mNotification.bigContentView = mBigRemoteView;

			PendingIntent ClosExpPending = PendingIntent.getBroadcast(mContext, 0, new Intent("com.pelmeren.aimp.rc.DOWN"), PendingIntent.FLAG_UPDATE_CURRENT);

			mBigRemoteView.setOnClickPendingIntent(R.id.notif_exp_close, ClosExpPending);
			mBigRemoteView.setOnClickPendingIntent(R.id.notif_exp_pause, PausePending);
			PendingIntent PrevPending = PendingIntent.getBroadcast(mContext, 0, new Intent(EVENT_PREV), PendingIntent.FLAG_UPDATE_CURRENT);
			mBigRemoteView.setOnClickPendingIntent(R.id.notif_exp_prev, PrevPending);
			PendingIntent NextPending = PendingIntent.getBroadcast(mContext, 0, new Intent(EVENT_NEXT), PendingIntent.FLAG_CANCEL_CURRENT);
			mBigRemoteView.setOnClickPendingIntent(R.id.notif_exp_next, NextPending);
		}
	}
	
	public void setNotificationState(NotificationState newState, boolean displayTicker) {
		// Passing the current state again does nothing, not even a ticker; to refresh within the
		// same state, call updateNotification directly.
		if (newState != mNotificationState) {
			mNotificationState = newState;
			updateNotification(displayTicker);
		}
	}
	
	public void setCoverPreview(Bitmap cover) {
		mCoverPreview = cover;	
	}

	public void setForegroundEnabled() {
		mForeground = true;
	}

	/**
	 * A null cover falls back to the bundled notif_cover drawable, so a previous song's artwork
	 * does not linger.
	 */
	private void setNotifCover(RemoteViews remView, int imageViewId, Bitmap cover) {
		if (cover != null) {
			remView.setImageViewBitmap(imageViewId, cover);
		} else {
			remView.setImageViewResource(imageViewId, R.drawable.notif_cover);
		}
	}
	
	public static int getSongNotificationId() {
		return NOTIFICATION_ID;
	}

	public void updateNotification(boolean ticker) {
		Notification notification = null;
		// CONNECTING maps to the syncing notification, DISCONNECTED to the disconnected one, and
		// CONNECTED or anything else to the player notification.
		switch (mNotificationState) {
		case CONNECTING:
			notification = getUpdatingNotification();
			break;
		case DISCONNECTED:
			notification = getDisconnectedNotification();
			break;
		case CONNECTED:
		default:
			notification = getNotification(ticker);
			break;
		}
		
		// Posting with the fixed id replaces whatever notification this class showed before.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
}
