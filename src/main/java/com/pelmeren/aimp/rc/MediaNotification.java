/*
 * Keeps a single media-control notification in step with a connection state and the current track,
 * and turns taps on its buttons into remote playback commands. ResourceLoadTask decodes and tints
 * the button bitmaps and the fallback logo in the background. While that load runs the playing
 * layout cannot be built, so updateNotification parks a retry on pendingTasks and finishLoad
 * replays the queue once the bitmaps exist. Button taps come back as broadcasts that
 * actionReceiver matches, and the constructor registers it. A state must be set through setState
 * or updateState before updateNotification is called.
 */
package com.pelmeren.aimp.rc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.receivers.DynamicReceiver;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.util.BackgroundTask;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.LinkedList;
import java.util.Queue;

public class MediaNotification {

    //region Constants
    public static final boolean BIG_CONTENT_SUPPORTED = Build.VERSION.SDK_INT >= 16;

    public enum ConnectionState {CONNECTING, CONNECTED, DISCONNECTED}

    /**
     * Every notify call passes this same id, so each update replaces the previous notification
     * instead of adding another.
     */
    private static final int NOTIF_ID = 126;

    //endregion

    //region Variables
    private ConnectionState state;
    private NotificationManager notificationManager;
    private Context context;
    private AimpRemoteController playback;
    private PlaybackState2 player;
    /**
     * True from ResourceLoadTask.onPreExecute until finishLoad. While it is true,
     * buildPlayingNotification returns null and enqueue does not start a second load.
     */
    private boolean loading;

    /**
     * Handles the four action strings that actionIntent wraps for the notification buttons. Pause
     * and Close come from both layouts, Next and Previous only from the expanded one. Next and
     * Previous call UpdateService.acquire() before sending the skip request, and Close is passed
     * on to Utils.sendDownBroadcast.
     */
    private DynamicReceiver actionReceiver = new DynamicReceiver("com.pelmeren.aimp.rc.notif.Pause", "com.pelmeren.aimp.rc.notif.Next",
            "com.pelmeren.aimp.rc.notif.Previous", "com.pelmeren.aimp.rc.notif.Close") {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.pelmeren.aimp.rc.notif.Pause":
                    playback.pause(new LifecycleTask<Boolean>(MediaNotification.this.context, null));
                    break;
                case "com.pelmeren.aimp.rc.notif.Next":
                    UpdateService.acquire();
                    playback.playNext(new LifecycleTask<Interval>(MediaNotification.this.context, null));
                    break;
                case "com.pelmeren.aimp.rc.notif.Previous":
                    UpdateService.acquire();
                    playback.playPrevious(new LifecycleTask<Interval>(MediaNotification.this.context, null));
                    break;
                case "com.pelmeren.aimp.rc.notif.Close":
                    Utils.sendDownBroadcast(MediaNotification.this.context);
                    break;
            }
        }
    };

    /**
     * FIFO queue of work waiting for the current resource load. enqueue and updateNotification
     * (when building returns null) add to it, and only finishLoad drains it.
     */
    private Queue<Runnable> pendingTasks = new LinkedList<>();
    /**
     * All six bitmaps are written by ResourceLoadTask.runInBackground and stay null until the
     * first load has run.
     */
    private Bitmap logoBitmap;
    private Bitmap pauseIcon;
    private Bitmap playIcon;
    private Bitmap nextIcon;
    private Bitmap prevIcon;
    private Bitmap closeIcon;
    //endregion

    public MediaNotification(Context context) {
        this.context = context;
        player = AppContext.getPlaylistStore();
        playback = AppContext.getDataClient();
        // Registering here also fetches the NotificationManager, so the object can post
        // notifications as soon as it is constructed.
        registerReceiver();
    }

    /**
     * After this call, button broadcasts go unhandled until registerReceiver runs again; the
     * posted notification itself is left in place.
     */
    public void unregisterReceiver() {
        actionReceiver.unregister(context);
    }

    /**
     * The runnable runs once a resource load finishes. A fresh load is started only when none is
     * in progress.
     */
    public void enqueue(Runnable r) {
        pendingTasks.add(r);
        if (!loading) {
            new ResourceLoadTask().execute();
        }
    }

    public void registerReceiver() {
        actionReceiver.register(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public void updateState(ConnectionState state, boolean showTrackInfo) {
        // Skips the rebuild when the state is unchanged, so repeated reports of the same state do
        // not re-post. A track change within one state needs a direct call to updateNotification.
        if (state == this.state) return;
        setState(state);
        updateNotification(showTrackInfo);
    }

    public ConnectionState getState() {
        return state;
    }

    public void updateNotification(final boolean showTrackInfo) {
        Notification notification;
        // CONNECTED goes to the playing layout through default. Switching on a null state throws
        // NullPointerException, so a state must be set first.
        switch (state) {
            case CONNECTING:
                notification = buildConnectingNotification();
                break;
            case DISCONNECTED:
                notification = buildDisconnectedNotification();
                break;
            default:
                notification = buildPlayingNotification(showTrackInfo);
                break;
        }
        // Only the playing builder can return null, which happens while resources load. The retry
        // is queued rather than posted, so finishLoad rebuilds the notification once the bitmaps
        // exist. Unlike enqueue, this path does not start a load.
        if (notification != null) {
            notificationManager.notify(NOTIF_ID, notification);
        } else {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    updateNotification(showTrackInfo);
                }
            });
        }
    }

    /**
     * Artwork from the playlist store takes priority. When it has no bitmap the logo is used, and
     * the result is null only if the logo is not loaded either.
     */
    private Bitmap loadCoverBitmap() {
        return firstNonNull(player.getArtwork().getBitmap(), logoBitmap);
    }

    @SafeVarargs
    private static <T> T firstNonNull(T... objects) {
        for (T object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    private Notification buildDisconnectedNotification() {
        Intent appIntent = new Intent(context, GeneralActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

        // The delete intent is the same Close broadcast as the button, so swiping this
        // notification away has the same effect as tapping Close.
        NotificationCompat.Builder notification= new NotificationCompat.Builder(context, "default_channel")
                .setContentTitle(context.getString(R.string.notif_disconnected))
                .setContentText(context.getString(R.string.notif_press_hint))
                .setSmallIcon(R.drawable.ic_stat_small_disconnected)
                .setContentIntent(contentIntent)
                .setDeleteIntent(actionIntent("com.pelmeren.aimp.rc.notif.Close"))
                .addAction(R.drawable.ic_stat_button_close, context.getString(R.string.notif_close_app), actionIntent("com.pelmeren.aimp.rc.notif.Close"));
        return notification.build();
    }

    private Notification buildConnectingNotification() {
        Intent appIntent = new Intent(context, GeneralActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

        // No delete intent is set here, so swiping the connecting notification away sends no
        // broadcast.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "default_channel")
                .setContentTitle(context.getString(R.string.notif_connecting))
                .setContentText(context.getString(R.string.notif_sync_in_progress_subtitle))
                .setSmallIcon(R.drawable.refreshing)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_stat_button_close, context.getString(R.string.notif_close_app), actionIntent("com.pelmeren.aimp.rc.notif.Close"));
        return notification.build();
    }

    private PendingIntent buildContentIntent() {
        Intent appIntent = new Intent(context, GeneralActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing GeneralActivity and drops the activities
        // above it, instead of stacking a new copy.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

    @TargetApi(17)
    Notification buildPlayingNotification(boolean showTrackInfo) {
        // Returns null while bitmaps are loading; updateNotification treats null as "retry after
        // the load".
        if (loading) {
            return null;
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "default_channel")
                .setContentIntent(buildContentIntent());
        // With this setting on, the notification cannot be swiped away and is ranked highest.
        if (AppSettings.getInstance().isNotifMaxPriority()) {
            notification.setOngoing(true);
            // maximum priority
            notification.setPriority(2);
        }

        // The small icon shows playing or paused only when the state is CONNECTED; any other state
        // gets the disconnected icon.
        notification.setSmallIcon(state == ConnectionState.CONNECTED ? (player.isPlaying() ? R.drawable.ic_stat_small_playing : R.drawable.ic_stat_small_paused) : R.drawable.ic_stat_small_disconnected);
        if (showTrackInfo) {
            // Joins title and album with " - ", for example "Song - Album". It is set only when
            // the caller asks for the track to be announced.
            notification.setTicker(String.format("%s - %s", player.getTrackTitle(), player.getTrackAlbum()));
        }

        notification.setContent(buildCompactViews());
        Notification builtNotification = notification.build();
        if (BIG_CONTENT_SUPPORTED) {
            // Assigned on the built Notification rather than through the builder, so it replaces
            // whatever expanded view the builder produced.
            builtNotification.bigContentView = buildExpandedViews();
        }
        return builtNotification;
    }

    private void setLabelColor(RemoteViews notifView, @IdRes int labelViewId, @ColorRes int colorId) {
        notifView.setTextColor(labelViewId, ContextCompat.getColor(this.context, colorId));
    }

    private void applyLabelColors(RemoteViews notifView, @IdRes int titleViewId, @IdRes int artistViewId) {
        // Does nothing unless white labels are enabled, which is the same setting the builders
        // check when picking a layout.
        if (AppSettings.getInstance().isNotifWhiteLabels()) {
            setLabelColor(notifView, titleViewId, R.color.notif_white_labels_title);
            setLabelColor(notifView, artistViewId, R.color.notif_white_labels_artist);
        }
    }

    private RemoteViews buildCompactViews() {
        RemoteViews notifView = new RemoteViews(context.getPackageName(),
                AppSettings.getInstance().isNotifWhiteLabels() ? R.layout.notification_compact_white_labels : R.layout.notification_compact);
        applyLabelColors(notifView, R.id.notif_title, R.id.notif_artist);
        notifView.setOnClickPendingIntent(R.id.notif_pause, actionIntent("com.pelmeren.aimp.rc.notif.Pause"));
        notifView.setOnClickPendingIntent(R.id.notif_close, actionIntent("com.pelmeren.aimp.rc.notif.Close"));

        // Shows the pause icon while playing and the play icon otherwise; either way the button
        // sends the same Pause action.
        notifView.setImageViewBitmap(R.id.notif_pause, player.isPlaying() ? pauseIcon : playIcon);
        notifView.setImageViewBitmap(R.id.notif_close, closeIcon);


        notifView.setImageViewBitmap(R.id.notif_cover_img, loadCoverBitmap());

        notifView.setTextViewText(R.id.notif_title, player.getTrackTitle());
        notifView.setTextViewText(R.id.notif_artist, player.getTrackAlbum());
        return notifView;
    }

    private RemoteViews buildExpandedViews() {
        RemoteViews notifView = new RemoteViews(context.getPackageName(),
                AppSettings.getInstance().isNotifWhiteLabels() ? R.layout.notification_expanded_white_labels : R.layout.notification_expanded);


        applyLabelColors(notifView, R.id.notif_exp_title, R.id.notif_exp_artist);
        notifView.setOnClickPendingIntent(R.id.notif_exp_pause, actionIntent("com.pelmeren.aimp.rc.notif.Pause"));
        notifView.setOnClickPendingIntent(R.id.notif_exp_close, actionIntent("com.pelmeren.aimp.rc.notif.Close"));
        notifView.setOnClickPendingIntent(R.id.notif_exp_prev, actionIntent("com.pelmeren.aimp.rc.notif.Previous"));
        notifView.setOnClickPendingIntent(R.id.notif_exp_next, actionIntent("com.pelmeren.aimp.rc.notif.Next"));

        notifView.setImageViewBitmap(R.id.notif_exp_next, nextIcon);
        notifView.setImageViewBitmap(R.id.notif_exp_prev, prevIcon);
        notifView.setImageViewBitmap(R.id.notif_exp_close, closeIcon);
        notifView.setImageViewBitmap(R.id.notif_exp_pause, player.isPlaying() ? pauseIcon : playIcon);


        notifView.setTextViewText(R.id.notif_exp_title, player.getTrackTitle());
        notifView.setTextViewText(R.id.notif_exp_artist, player.getTrackAlbum());
        notifView.setImageViewBitmap(R.id.notif_exp_cover, loadCoverBitmap());
        return notifView;
    }

    private PendingIntent actionIntent(String s) {
        Intent intent = new Intent(s);
        // Every button uses request code 0, but each action string still gets its own
        // PendingIntent because the action is part of intent matching. FLAG_UPDATE_CURRENT reuses
        // the existing PendingIntent for the same action.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static int getNotificationId() {
        return NOTIF_ID;
    }

    /**
     * Decodes and tints every button bitmap in the background, writes them into the outer fields,
     * and then hands off to finishLoad to drain pendingTasks.
     */
    private class ResourceLoadTask extends BackgroundTask<Void> {

        @Override
        protected void onPostExecute(Void v) {
            finishLoad(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
        }

        /**
         * Flips each RGB channel and keeps alpha; for example 0xFF336699 becomes 0xFFCC9966.
         */
        private int invertColor(int color) {
            int a = Color.alpha(color);
            int r = 255 - Color.red(color);
            int g = 255 - Color.green(color);
            int b = 255 - Color.blue(color);
            int inverted = Color.argb(a, r, g, b);
            return inverted;
        }

        /**
         * SRC_IN keeps only the source's alpha and paints the tint wherever the source is opaque.
         * The icon's shape survives but all its colors become the one tint. The output has the
         * input's size and config.
         */
        private Bitmap tintBitmap(Bitmap bitmap, int color) {
            Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getConfig());

            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_IN));

            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            return resultBitmap;
        }

        /**
         * Used in black mode. A missing color resource falls back to white, which inverts to
         * opaque black.
         */
        private int resolveTint(@ColorRes int tintColorValueId) {
            int targetColor = getColorOrDefault(tintColorValueId);
            return invertColor(targetColor);
        }

        private int getColorOrDefault(@ColorRes int colorValueId) {
            int color = Color.WHITE;
            try {
                color = context.getResources().getColor(colorValueId);
            } catch (Resources.NotFoundException nfErr) {
                // keep the default color
            }
            return color;
        }

        private Bitmap loadTintedBitmap(@DrawableRes int sourceId, @ColorRes int colorValueId) {
            Resources res = context.getResources();
            Bitmap src = BitmapFactory.decodeResource(res, sourceId);
            // In black mode the configured tint is inverted. Otherwise the color is used as it is,
            // and a missing color leaves the icon untinted.
            if (AppSettings.getInstance().isNotifBlack()) {
                int resultColor = resolveTint(colorValueId);
                return tintBitmap(src, resultColor);
            } else {
                try {
                    return tintBitmap(src, res.getColor(colorValueId));
                } catch (Resources.NotFoundException e) {
                    return src;
                }
            }
        }

        @Override
        protected void runInBackground() {
            Resources res = context.getResources();
            // The logo is decoded without a tint and only serves as the cover fallback.
            logoBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_stat_logo);
            pauseIcon = loadTintedBitmap(R.drawable.ic_stat_button_pause, R.color.notif_media_buttons_tint);
            playIcon = loadTintedBitmap(R.drawable.ic_stat_button_play, R.color.notif_media_buttons_tint);
            nextIcon = loadTintedBitmap(R.drawable.ic_media_skip_next, R.color.notif_media_buttons_tint);
            prevIcon = loadTintedBitmap(R.drawable.ic_media_skip_prev, R.color.notif_media_buttons_tint);
            // The close icon takes a separate tint resource from the four media buttons.
            closeIcon = loadTintedBitmap(R.drawable.ic_stat_button_close, R.color.notif_other_buttons_tint);
        }

        protected void finishLoad(Void v) {
            super.onPostExecute(v);
            // Cleared before draining, so queued updateNotification calls can build the playing
            // layout instead of queueing themselves again.
            loading = false;
            // Runs tasks in FIFO order until poll returns null, including any tasks added by
            // earlier ones during the loop.
            while (true) {
                Runnable nextTask = pendingTasks.poll();
                if (nextTask != null) {
                    nextTask.run();
                } else {
                    break;
                }
            }
        }
    }
}
