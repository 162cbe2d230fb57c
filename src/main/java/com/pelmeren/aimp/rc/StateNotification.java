/*
 * Shows one ongoing notification that mirrors the player state held in AimpState, and sends its
 * button presses back to the Controller. The constructor registers a broadcast receiver and builds
 * a base Notification. preLoadImages decodes the button and logo bitmaps on a background task.
 * updateNotification then picks a notification to post based on the NotificationState. While
 * images load, getNotification returns null, so updateNotification queues a retry that
 * ImagesLoader.onPostExecute runs. Every button PendingIntent carries a random per-instance token,
 * and the receiver ignores broadcasts whose token does not match; releaseNotification unregisters
 * that receiver.
 */
package com.pelmeren.aimp.rc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The remote control state notification
 */
public class StateNotification {

    /**
     * True on API 16 and up. It selects the expanded layout with bigContentView, and the non-ics
     * drawables; below that, largeIcon and the ics variants are used instead.
     */
    public static final boolean EXPANDABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Every notify call uses this same id, so each update replaces the previously posted
     * notification rather than adding a new one.
     */
    private static final int NOTIFICATION_ID = 126;

    /**
     * Filled with title then artist, so a title "Song" by "Artist" gives the ticker "Song -
     * Artist".
     */
    private static final String TICKER_FORMAT = "%s - %s";

    private static final String EXTRA_EVENT_TOKEN = "com.pelmeren.aimp.rc.notif.Token";

    /**
     * 130 random bits written in base 32 give at most 26 characters. The value is fixed for this
     * instance, and getPending puts it into every button intent.
     */
    private final String mEventToken = new BigInteger(130, new SecureRandom()).toString(32);

    /**
     * The action is checked for null first because a switch on a null String throws
     * NullPointerException. Intents without the matching token are dropped before any command is
     * sent. Next and previous call UpdateService.skipNextTicker before issuing the command. Close
     * broadcasts the DOWN action rather than acting directly.
     */
    private BroadcastReceiver mNotificationEventsListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null
                    || !mEventToken.equals(intent.getStringExtra(EXTRA_EVENT_TOKEN))) {
                return;
            }
            switch (intent.getAction()) {
                case EVENT_PAUSE:
                    mControl.pause(new OnResultListener<Void>(mContext, (Indicatable) null));
                    break;
                case EVENT_NEXT:
                    UpdateService.skipNextTicker();
                    mControl.playNext(new OnResultListener<Void>(mContext, (Indicatable) null));
                    break;
                case EVENT_PREV:
                    UpdateService.skipNextTicker();
                    mControl.playPrevious(new OnResultListener<Void>(mContext, (Indicatable) null));
                    break;
                case EVENT_CLOSE:
                    Utils.sendBroadcast(new Intent("com.pelmeren.aimp.rc.DOWN"), mContext);
                    break;
            }
        }
    };

    /**
     * These bitmaps are assigned only in ImagesLoader.doInBackground and stay null until the first
     * load has run.
     */
    private Bitmap mDefaultLocalLogo;
    private Bitmap mPauseBitmap;
    private Bitmap mPlayBitmap;
    private Bitmap mNextBitmap;
    private Bitmap mPrevBitmap;
    private Bitmap mCloseBitmap;

    /**
     * Only getNotification mutates this single instance, changing it in place on each call; the
     * disconnected and connecting notifications are built fresh instead.
     */
    private Notification mNotification;
    private NotificationManager mNotificationManager;

    /**
     * True from onPreExecute until onPostExecute. While it is set, getNotification returns null,
     * and preLoadImages neither starts another load nor queues its callback.
     */
    private boolean mLoading;
    private Bitmap mDefaultRemoteLogo;
    /**
     * A FIFO of deferred work run on the main thread in onPostExecute. It holds preLoadImages
     * callbacks and updateNotification retries.
     */
    private Queue<Runnable> mRunnables = new LinkedList<>();

    private Context mContext;
    private AimpState mAimpState;

    private Controller mControl;
    /**
     * Must be set before updateNotification runs, because that method switches on it and a null
     * value throws.
     */
    private NotificationState mNotificationState;

    public static final String EVENT_PAUSE = "com.pelmeren.aimp.rc.notif.Pause";
    public static final String EVENT_NEXT = "com.pelmeren.aimp.rc.notif.Next";
    public static final String EVENT_PREV = "com.pelmeren.aimp.rc.notif.Previous";
    public static final String EVENT_CLOSE = "com.pelmeren.aimp.rc.notif.Close";

    /**
     * Gets the id for the notification.
     * @return the notification id
     */
    public static int getSongNotificationId() {
        return NOTIFICATION_ID;
    }

    /**
     * Creates a new instance of the notification.
     * @param context context used to register the receiver and build the notification
     * @param rc app global instance
     */
    public StateNotification(Context context, AimpRc rc) {
        mContext = context;
        mAimpState = rc.getAimpState();
        mControl = rc.getController();
        // Registration happens here, so each instance needs one releaseNotification call to
        // unregister the receiver.
        initNotification();
    }

    /**
     * Unregisters the broadcast receiver that receives notification events.
     */
    public void releaseNotification() {
        // Unregistering a receiver that is not registered, for example on a second call, throws
        // IllegalArgumentException.
        mContext.unregisterReceiver(mNotificationEventsListener);
    }

    /**
     * The method to asynchronously preload images for the notification.
     * The callback is run once loading has finished.
     */
    public void preLoadImages(Runnable callback) {
        if (!mLoading) {
            mRunnables.add(callback);
            // AsyncTask.execute runs onPreExecute on the calling thread before returning, so
            // mLoading is already true when this method returns.
            new ImagesLoader().execute();
        }

    }

    /**
     * Registers the receiver for notification events and creates the base notification.
     */
    public void initNotification() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(EVENT_PAUSE);
        filter.addAction(EVENT_NEXT);
        filter.addAction(EVENT_PREV);
        filter.addAction(EVENT_CLOSE);
        // The intents built by getPending target this package and carry mEventToken, which the
        // receiver checks before acting.
        mContext.registerReceiver(mNotificationEventsListener, filter);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the content intent is set here; getNotification later fills in the views, icon and
        // ticker.
        mNotification = new NotificationCompat.Builder(mContext)
                .setContentIntent(getLaunchPendingIntent())
                .build();
    }

    /**
     * Records the state without posting anything; the next updateNotification call uses it.
     */
    public void setNotificationStateOnly(NotificationState state) {
        mNotificationState = state;
    }

    /**
     * Posts only on a real change. Setting the same state again does nothing, so withTicker is
     * ignored in that case.
     */
    public void setNotificationState(NotificationState state, boolean withTicker) {
        if (state != mNotificationState) {
            mNotificationState = state;
            updateNotification(withTicker);
        }
    }

    public NotificationState getNotificationState() {
        return mNotificationState;
    }

    /**
     * Call this method if you want to update the state of the notification.
     * If images are still loading, the update is deferred until they are ready.
     * @param withTicker if enabled the notification ticker will be used
     */
    public void updateNotification(final boolean withTicker) {
        Notification notification;
        // CONNECTED falls to the default branch, which builds the full player notification.
        switch (mNotificationState) {
            case CONNECTING:
                notification = getUpdatingNotification();
                break;
            case DISCONNECTED:
                notification = getDisconnectedNotification();
                break;
            default:
                notification = getNotification(withTicker);
        }

        // Null comes only from getNotification while images load. Every such call queues its own
        // retry, and all retries run in order once loading finishes, each reading the state
        // current at that time.
        if (notification != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            mRunnables.add(new Runnable() {
                @Override
                public void run() {
                    updateNotification(withTicker);
                }
            });
        }
    }

    private Bitmap getPreview() {
        Bitmap preview = mAimpState.getCoverArt().getPreview();
        // The cover preview is preferred; without one, the remote logo is used for radio and the
        // local logo otherwise.
        return preview == null ? mAimpState.isRadio() ? mDefaultRemoteLogo : mDefaultLocalLogo : preview;
    }

    /**
     * Gets the notification instance for disconnected mode
     */
    private Notification getDisconnectedNotification() {
        Intent exIntent = new Intent(mContext, GeneralActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing GeneralActivity to the front instead of
        // stacking a new copy.
        exIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent launchPendIntent = PendingIntent.getActivity(mContext, 0,
                exIntent, 0);
        // Built fresh on every call. It offers only a close action, whose icon follows the
        // black-icons preference.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.notif_disconnected))
                .setContentText(mContext.getString(R.string.notif_press_hint))
                .setSmallIcon(R.drawable.notif_icon_small_disconnected)
                .setContentIntent(launchPendIntent)
                .addAction(chooseSkin(R.drawable.notif_close_icon, R.drawable.close_icon_black),
                        mContext.getString(R.string.notif_close_app), getPending(EVENT_CLOSE));
        return builder.build();
    }

    /**
     * Builds the syncing notification with no action buttons; tapping it opens GeneralActivity.
     */
    private Notification getUpdatingNotification() {
        Intent exIntent = new Intent(mContext, GeneralActivity.class);
        exIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent launchPendIntent = PendingIntent.getActivity(mContext, 0,
                exIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.notif_connecting))
                .setContentText(mContext.getString(R.string.notif_sync_in_progress_subtitle))
                .setSmallIcon(R.drawable.refreshing)
                .setContentIntent(launchPendIntent);
        return builder.build();
    }

    private PendingIntent getLaunchPendingIntent() {
        Intent exIntent = new Intent(mContext, GeneralActivity.class);
        exIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(mContext, 0, exIntent, 0);
    }

    /**
     * Use this method to get the notification instance.
     * @param withTicker if enabled the notification ticker will be used
     * @return notification instance ready for being displayed, or null while images are loading
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    Notification getNotification(boolean withTicker) {
        Notification notification = null;
        if (!mLoading) {
            int smallIconId;
            // Callers other than updateNotification may reach this in another state, and those get
            // the disconnected small icon.
            if (mNotificationState == NotificationState.CONNECTED) {
                smallIconId = mAimpState.isPlaying() ?
                        R.drawable.notif_icon_small_playing :
                        R.drawable.notif_icon_small_paused;
            } else {
                smallIconId = R.drawable.notif_icon_small_disconnected;
            }
            // The single mNotification instance is reused and changed in place. tickerText is
            // cleared when withTicker is false, so text from an earlier call is not shown again.
            mNotification.contentView = getNormalContentView();
            mNotification.icon = smallIconId;

            if (EXPANDABLE) {
                mNotification.bigContentView = getExpandedContentView();
            } else {
                // to provide some picture for non-expandable icons
                mNotification.largeIcon = getPreview();
            }

            if (withTicker) {
                mNotification.tickerText = String.format(TICKER_FORMAT,
                        mAimpState.getTitle(), mAimpState.getArtist());
            } else {
                // Assigning null clears any ticker text left on the reused instance from an
                // earlier call.
                mNotification.tickerText = null;
            }
            notification = mNotification;
        }
        return notification;
    }

    private int chooseSkin(int white, int black) {
        // Returns the white resource unless the black-icons preference is on.
        return !Preferences.get().isBlackIconsEnabled() ? white : black;
    }

    /**
     * Gets the normal (collapsed) notification view.
     * @return view
     */
    private RemoteViews getNormalContentView() {
        // The pause slot shows the pause bitmap while playing and the play bitmap otherwise; the
        // same click intent is used for both.
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                EXPANDABLE ? R.layout.notification : R.layout.notification_ics);
        remoteViews.setOnClickPendingIntent(R.id.notif_pause, getPending(EVENT_PAUSE));
        remoteViews.setOnClickPendingIntent(R.id.notif_close, getPending(EVENT_CLOSE));
        remoteViews.setImageViewBitmap(R.id.notif_pause, mAimpState.isPlaying() ?
                mPauseBitmap : mPlayBitmap);
        remoteViews.setImageViewBitmap(R.id.notif_close, mCloseBitmap);
        remoteViews.setImageViewBitmap(R.id.notif_cover_img, getPreview());
        remoteViews.setTextViewText(R.id.notif_title, mAimpState.getTitle());
        remoteViews.setTextViewText(R.id.notif_artist, mAimpState.getArtist());
        return remoteViews;
    }

    /**
     * Get the expanded content view.
     * @return view
     */
    private RemoteViews getExpandedContentView() {
        // Adds previous and next buttons to the controls of the collapsed view.
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_expanded);

        remoteViews.setOnClickPendingIntent(R.id.notif_exp_pause, getPending(EVENT_PAUSE));
        remoteViews.setOnClickPendingIntent(R.id.notif_exp_close, getPending(EVENT_CLOSE));
        remoteViews.setOnClickPendingIntent(R.id.notif_exp_prev, getPending(EVENT_PREV));
        remoteViews.setOnClickPendingIntent(R.id.notif_exp_next, getPending(EVENT_NEXT));

        remoteViews.setImageViewBitmap(R.id.notif_exp_next, mNextBitmap);
        remoteViews.setImageViewBitmap(R.id.notif_exp_prev, mPrevBitmap);
        remoteViews.setImageViewBitmap(R.id.notif_exp_close, mCloseBitmap);
        remoteViews.setImageViewBitmap(R.id.notif_exp_pause, mAimpState.isPlaying() ? mPauseBitmap : mPlayBitmap);

        remoteViews.setTextViewText(R.id.notif_exp_title, mAimpState.getTitle());
        remoteViews.setTextViewText(R.id.notif_exp_artist, mAimpState.getArtist());

        remoteViews.setImageViewBitmap(R.id.notif_exp_cover, getPreview());
        return remoteViews;
    }

    /**
     * The explicit package limits delivery to this app. Intents differ only by action, so request
     * code 0 still yields four distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes the token
     * extra on each one.
     */
    private PendingIntent getPending(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_EVENT_TOKEN, mEventToken);
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, while doInBackground writes the
     * bitmaps on a worker thread. The views read those bitmaps only after mLoading is cleared.
     */
    private class ImagesLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mDefaultLocalLogo = BitmapFactory.decodeResource(mContext.getResources(),
                    EXPANDABLE ? R.drawable.notif_logo_local : R.drawable.notif_logo_local_ics);
            mDefaultRemoteLogo = BitmapFactory.decodeResource(mContext.getResources(),
                    EXPANDABLE ? R.drawable.notif_logo_remote : R.drawable.notif_logo_remote_ics);
            Resources resources = mContext.getResources();
            // chooseSkin is read at load time, so a change to the icon preference shows only after
            // the next preLoadImages.
            mPauseBitmap = BitmapFactory.decodeResource(resources, chooseSkin(R.drawable.pause, R.drawable.notif_pause_black));
            mPlayBitmap = BitmapFactory.decodeResource(resources, chooseSkin(R.drawable.play, R.drawable.notif_play_black));
            mNextBitmap = BitmapFactory.decodeResource(resources, chooseSkin(R.drawable.next, R.drawable.notif_next_black));
            mPrevBitmap = BitmapFactory.decodeResource(resources, chooseSkin(R.drawable.previous, R.drawable.notif_previous_black));
            mCloseBitmap = BitmapFactory.decodeResource(resources, chooseSkin(R.drawable.notif_close_icon, R.drawable.close_icon_black));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before draining, so queued updateNotification retries build a real
            // notification instead of queueing themselves again.
            mLoading = false;
            Runnable runnable;
            // poll removes each runnable before running it and stops when the queue is empty.
            while ((runnable = mRunnables.poll()) != null) {
                runnable.run();
            }
        }
    }

    /**
     * CONNECTING maps to the syncing notification, DISCONNECTED to the disconnected one, and
     * CONNECTED to the full player view.
     */
    public enum NotificationState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }
}
