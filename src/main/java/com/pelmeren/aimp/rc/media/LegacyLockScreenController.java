package com.pelmeren.aimp.rc.media;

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

    private MediaSessionCompat.a_2 mediaButtonCallback = new MediaSessionCompat.a_2() {
        private int clickCount = 0;

        // Headset hook presses are intercepted only when advanced headset handling is on and only
        // on key down; every other event goes to the default handling.
        @Override public boolean a(Intent intent) {
            if (AppSettings.getInstance().isAdvHeadsetEnabled()
                    && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleClick();
                    return true;
                } else {
                    return super.a(intent);
                }
            }
            return super.a(intent);
        }

        private void handleClick() {
            clickCount++;
            /* counts headset clicks within 500 ms: one click runs d(), two run e() */
            if (clickCount == 1) {
                // Only the first click posts the check. Later clicks within 500 ms just raise the
                // count. Three or more clicks reset without any action.
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        switch (clickCount) {
                            case 1:
                                d();
                                break;
                            case 2:
                                e();
                                break;
                        }
                        clickCount = 0;
                    }
                }, 500);
            }
        }

        @Override public void c() {
            super.c();
            deactivateIfNeeded();
        }

        @Override
        public void b() {
            super.b();
            deactivateIfNeeded();
        }

        @Override
        public void d() {
            super.d();
            skipToPrevious();
        }

        @Override
        public void e() {
            super.e();
            skipToNext();
        }
    };

    public LegacyLockScreenController(Context context, ControllerHost host) {
        super(context, host);
    }

    @Override protected void setActive(boolean active) {
        // The session always advertises play/pause, next and previous, whatever the state.
        PlaybackStateCompat.a_2 state = new PlaybackStateCompat.a_2()
                .a(PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        if (active) {
            int playbackState = settings.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            state.a(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        } else {
            state.a(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f);
        }
        mediaSessionCompat.a(state.a());
    }

    @Override
    protected void activateIfEnabled() {
        MediaMetadataCompat.a_2 metadata = new MediaMetadataCompat.a_2();
        metadata.a(MediaMetadataCompat.METADATA_KEY_TITLE, settings.getTrackTitle());
        metadata.a(MediaMetadataCompat.METADATA_KEY_ARTIST, settings.getTrackAlbum());
        metadata.a(MediaMetadataCompat.METADATA_KEY_ALBUM, settings.getTrackUrl());
        // Album art is added only when a small cover bitmap exists.
        Bitmap cover = settings.getArtwork().getSmall();
        if (cover != null) {
            metadata.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
        }
        mediaSessionCompat.a(metadata.a());
    }

    @Override protected void onDisabled() {
        mediaSessionCompat = new MediaSessionCompat(context, "LockScreenMediaSession");
        mediaSessionCompat.a(mediaButtonCallback);
        // The callback and flags are set before the session is made active, so the first button
        // events already reach the callback.
        mediaSessionCompat.a(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Playback state and metadata are pushed before the session goes active.
        onPlaybackChanged(true);

        mediaSessionCompat.a(true);
    }

    @Override protected void onEnabled() {
        // The session reports stopped before it is deactivated and released, and the field is then
        // cleared so isEnabled reports false.
        PlaybackStateCompat pbc = new PlaybackStateCompat.a_2()
                .a(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                .a();
        mediaSessionCompat.a(pbc);
        mediaSessionCompat.a(false);
        mediaSessionCompat.a();
        mediaSessionCompat = null;
    }

    @Override public boolean isEnabled() {
        return mediaSessionCompat != null;
    }

    public void handleMediaButton(Intent intent) {
        MediaButtonReceiver.a(mediaSessionCompat, intent);
    }

}
