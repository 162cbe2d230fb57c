/*
 * Shows the player's state on the lock screen through the legacy RemoteControlClient API and
 * routes hardware media buttons back into the app. start registers a media-button receiver, an
 * in-app action receiver and a client, then refreshes. stop undoes these registrations and clears
 * client, which isActive checks. Button presses reach TransientRemoteControlReceiver, which
 * rebroadcasts them under the app's REMOTE_ACTION action for remoteActionReceiver.
 */
package com.pelmeren.aimp.rc.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.pelmeren.aimp.rc.util.AppUtils;
import com.pelmeren.aimp.rc.player.PlayerInfo;
import com.pelmeren.aimp.rc.receivers.MediaButtonReceiver;
import com.pelmeren.aimp.rc.receivers.RemoteActionReceiver;

public class LockScreenControl extends RemoteControl
{
    private static final String TAG = LockScreenControl.class.getSimpleName();

    /**
     * Field initializers run after the superclass constructor, so context is read as that
     * constructor left it.
     */
    private AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private ComponentName mediaButtonReceiver;
    private RemoteControlClient client;
    /**
     * Its action string must match the one TransientRemoteControlReceiver sets, or rebroadcast
     * buttons are not received here.
     */
    private RemoteActionReceiver remoteActionReceiver = new LockScreenReceiver(this, "com.pelmeren.aimp.rc.events.REMOTE_ACTION");

    public LockScreenControl(Context context, PlayerInfo playerInfo)
    {
        super(context, playerInfo);
    }

    @Override
    protected void start()
    {
        mediaButtonReceiver = new ComponentName(context.getPackageName(), TransientRemoteControlReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        remoteActionReceiver.register(context);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // The pending intent sends ACTION_MEDIA_BUTTON explicitly to the nested receiver, and the
        // client fires it for lock-screen buttons.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

        client = new RemoteControlClient(pendingIntent);
        audioManager.registerRemoteControlClient(client);

        // Only the previous, play/pause and next buttons are offered.
        client.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        // Called once client is set, because updatePlaybackState and updateMetadata both use
        // client directly.
        refresh(true);
    }

    @Override
    protected void stop()
    {
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        audioManager.unregisterRemoteControlClient(client);
        // Clearing client makes isActive report false.
        client = null;
        remoteActionReceiver.unregister(context);
    }

    @Override
    public boolean isActive() {
        return client != null;
    }

    @Override
    protected void updatePlaybackState(boolean showNotification)
    {
        if (showNotification) {
            client.setPlaybackState(playerInfo.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        } else {
            // When showNotification is false, the error state is reported instead of playing or
            // paused.
            client.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
        }
    }

    @Override
    protected void updateMetadata()
    {
        // Passing true starts from empty metadata, so artwork from an earlier track is dropped
        // when the new cover has no bitmap.
        RemoteControlClient.MetadataEditor metaData = client.editMetadata(true);
        Bitmap albumArt = playerInfo.getCover().getBitmap();
        if (albumArt != null) {
            metaData.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
        }
        metaData.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, playerInfo.getArtist());
        metaData.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playerInfo.getTitle());
        metaData.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playerInfo.getAlbum());
        metaData.apply();
    }

    public static class TransientRemoteControlReceiver extends MediaButtonReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the intent, keeping its extras, so the received one stays unchanged before it
            // is relabelled.
            intent = new Intent(intent);
            intent.setAction("com.pelmeren.aimp.rc.events.REMOTE_ACTION");
            AppUtils.sendBroadcast(intent, context);
        }
    }
}
