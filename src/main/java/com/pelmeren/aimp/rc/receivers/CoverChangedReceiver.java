/*
 * Forwards cover-art changes to a CoverChangedListener from two sources. One is the local
 * COVER_CHANGED broadcast, which is always reported as not loading. The other is song-change
 * intents from a PlayerEventReceiver, whose coverLoading extra sets the loading flag. In both
 * cases the artwork comes from the PlaybackState2 at the moment of the call, not from the intent.
 * register must run before unregister, because unregister uses the PlayerEventReceiver that
 * register creates.
 */
package com.pelmeren.aimp.rc.receivers;

import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlaybackState2;

/**
 * Notifies when the cover changes, either on a local broadcast or on an intent from the player event receiver
 */
public class CoverChangedReceiver extends LocalReceiver implements PlayerEventReceiver.SongChangedListener {
    private PlaybackState2 playerSource;
    private CoverChangedListener listener;
    private PlayerEventReceiver coverRegistrar;

    public CoverChangedReceiver(CoverChangedListener listener, PlaybackState2 playerSource) {
        super("com.pelmeren.aimp.rc.events.COVER_CHANGED");
        this.listener = listener;
        this.playerSource = playerSource;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The local broadcast carries no loading flag, so the cover is reported as ready.
        listener.onCoverChanged(false, playerSource.getArtwork());
    }

    @Override
    public void onSongChanged(Intent intent) {
        // A missing coverLoading extra counts as false, so the cover is reported as ready.
        boolean isLoading = intent.getBooleanExtra("coverLoading", false);
        intent.getIntExtra("trigger_reason", -1);

        if (isLoading)
            listener.onCoverChanged(true, playerSource.getArtwork());
        else
            listener.onCoverChanged(false, playerSource.getArtwork());
    }

    /**
     * Lets a caller push an intent through the same path as a song change, without a broadcast.
     */
    public void handleIntent(Intent intent) {
        onSongChanged(intent);
    }

    @Override
    public void register(Context context) {
        super.register(context);
        // A new PlayerEventReceiver is created on each register, with this object as its
        // song-change listener.
        coverRegistrar = new PlayerEventReceiver(this);
        coverRegistrar.register(context);
    }

    @Override
    public void unregister(Context context) {
        super.unregister(context);
        coverRegistrar.unregister(context);
    }

    /**
     * Interface that carries information about the cover art state
     */
    public interface CoverChangedListener {
        void onCoverChanged(boolean isLoading, CoverArt coverArt);
    }
}
