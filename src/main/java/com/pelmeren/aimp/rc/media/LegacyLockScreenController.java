/*
 * Publishes lock-screen playback controls through a support-library MediaSession and maps its
 * transport and headset button events to player commands. The session exists only from onDisabled
 * until onEnabled, and isEnabled reports whether it exists; onDisabled creates and configures it,
 * pushes state and metadata, then activates it, while onEnabled marks it stopped and releases it.
 * Headset hook presses are counted over a 500 ms window when the advanced headset setting is on.
 */
package com.pelmeren.aimp.rc.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

public class LegacyLockScreenController extends LockScreenController {
    private Handler handler = new Handler();
    private MediaSessionCompat mediaSessionCompat;

    private MediaSessionCompat.Callback mediaButtonCallback = new MediaSessionCompat.Callback() {
        private int clickCount = 0;

        // Takes over only headset hook key-down events, and only with the advanced headset setting
        // on; every other event gets the default handling.
        @Override public boolean onMediaButtonEvent(Intent intent) {
            if (AppSettings.getInstance().isAdvHeadsetEnabled()
                    && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleClick();
                    return true;
                } else {
                    return super.onMediaButtonEvent(intent);
                }
            }
            return super.onMediaButtonEvent(intent);
        }

        private void handleClick() {
            // Only the first click schedules the runnable; later clicks in the window just raise
            // the count, and three or more clicks run nothing before the count resets to 0.
            clickCount++;
            /* counts headset clicks within 500 ms: one click runs onSkipToNext(), two run onSkipToPrevious() */
            if (clickCount == 1) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        switch (clickCount) {
                            case 1:
                                // One click ends in playNext on the client, because onSkipToNext
                                // calls skipToPrevious; two clicks end in playPrevious.
                                onSkipToNext();
                                break;
                            case 2:
                                onSkipToPrevious();
                                break;
                        }
                        clickCount = 0;
                    }
                }, 500);
            }
        }

        // Session play and pause requests both end in deactivateIfNeeded, which sends a pause to
        // the client.
        @Override public void onPause() {
            super.onPause();
            deactivateIfNeeded();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            deactivateIfNeeded();
        }

        @Override
        public void onSkipToNext() {
            // The inherited helpers are crossed: skipToPrevious sends playNext, so this still
            // advances the track.
            super.onSkipToNext();
            skipToPrevious();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipToNext();
        }
    };

    public LegacyLockScreenController(Context context, ControllerHost host) {
        super(context, host);
    }

    /**
     * The advertised actions are the same either way; an inactive controller reports STATE_ERROR
     * at speed 0.
     */
    @Override protected void setActive(boolean active) {
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        if (active) {
            int playbackState = settings.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            state.setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        } else {
            state.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f);
        }
        mediaSessionCompat.setPlaybackState(state.build());
    }

    @Override
    protected void activateIfEnabled() {
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, settings.getTrackTitle());
        // The artist field takes getTrackAlbum and the album field getTrackUrl; album art is added
        // only when a small bitmap exists.
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, settings.getTrackAlbum());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, settings.getTrackUrl());
        Bitmap cover = settings.getArtwork().getSmall();
        if (cover != null) {
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
        }
        mediaSessionCompat.setMetadata(metadata.build());
    }

    @Override protected void onDisabled() {
        // The session's own media button intent: the library's default one has no mutability flag.
        mediaSessionCompat = new MediaSessionCompat(context, "LockScreenMediaSession", null, PendingIntent.getBroadcast(context, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(context, MediaButtonReceiver.class)), PendingIntent.FLAG_IMMUTABLE));
        mediaSessionCompat.setCallback(mediaButtonCallback);
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Runs while the session exists but before setActive(true), so refresh and metadata
        // publishing reach the session before it becomes active.
        onPlaybackChanged(true);

        mediaSessionCompat.setActive(true);
    }

    /**
     * Must only run while a session exists; it reports STOPPED, deactivates and releases the
     * session, and clearing the field makes isEnabled false.
     */
    @Override protected void onEnabled() {
        PlaybackStateCompat pbc = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                .build();
        mediaSessionCompat.setPlaybackState(pbc);
        mediaSessionCompat.setActive(false);
        mediaSessionCompat.release();
        mediaSessionCompat = null;
    }

    @Override public boolean isEnabled() {
        return mediaSessionCompat != null;
    }

    /**
     * Hands a media button intent to the current session, whose callback above then handles it.
     */
    public void handleMediaButton(Intent intent) {
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
    }

}
