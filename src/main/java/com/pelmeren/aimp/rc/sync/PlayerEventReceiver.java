/*
 * Local broadcast receiver that subscribes to six player event actions and forwards each intent to
 * whichever callback interfaces its single listener implements. Listeners opt in by implementing
 * the narrow interfaces, or SongStateListener or AllEventsListener to take groups of them; an
 * action whose interface the listener lacks is dropped.
 */
package com.pelmeren.aimp.rc.sync;

import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.receivers.LocalReceiver;

public class PlayerEventReceiver extends LocalReceiver {
	private EventListener	listener;

	public PlayerEventReceiver(EventListener listener) {
		// These action strings must match the ones compared in onReceive for an event to be
		// delivered.
		super("com.pelmeren.aimp.rc.events.SONG_CHANGED",
				"com.pelmeren.aimp.rc.events.SONG_PAUSED",
				"com.pelmeren.aimp.rc.events.OTHERS_CHANGED",
				"com.pelmeren.aimp.rc.events.LISTS_CHANGED",
				"com.pelmeren.aimp.rc.events.QUEUE_CHANGED",
				"com.pelmeren.aimp.rc.events.FAVS_CHANGED"
		);
		this.listener = listener;
	}

	@Override public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The checks are separate ifs, but the six actions are distinct, so at most one callback
		// runs per intent.
		if (action.equals("com.pelmeren.aimp.rc.events.SONG_CHANGED") && listener instanceof SongChangedListener) {
			((SongChangedListener)listener).onSongChanged(intent);
		}
		if (action.equals("com.pelmeren.aimp.rc.events.SONG_PAUSED") && listener instanceof SongPausedListener) {
			((SongPausedListener)listener).onSongPaused(intent);
		}
		if (action.equals("com.pelmeren.aimp.rc.events.OTHERS_CHANGED") && listener instanceof OthersListener) {
			((OthersListener)listener).onOthersChanged(intent);
		}
		if (action.equals("com.pelmeren.aimp.rc.events.LISTS_CHANGED") && listener instanceof ListsListener) {
			((ListsListener)listener).onListsChanged(intent);
		}
		if (action.equals("com.pelmeren.aimp.rc.events.QUEUE_CHANGED") && listener instanceof QueueListener) {
			((QueueListener)listener).onQueueChanged(intent);
		}
		if (action.equals("com.pelmeren.aimp.rc.events.FAVS_CHANGED") && listener instanceof FavsListener) {
			((FavsListener)listener).onFavsChanged(intent);
		}
	}

	/**
	 * Marker type, so the constructor accepts any combination of the callback interfaces below.
	 */
	public interface EventListener { }

	/**
	 * Covers song change, pause, other state and list changes; AllEventsListener adds favourites
	 * and the queue.
	 */
	public interface SongStateListener extends SongChangedListener, SongPausedListener, OthersListener, ListsListener { }
	
	public interface AllEventsListener extends SongStateListener, FavsListener, QueueListener { }

	public interface SongChangedListener extends EventListener { void onSongChanged(Intent intent);	}

	public interface SongPausedListener extends EventListener { void onSongPaused(Intent intent); }

	public interface OthersListener extends EventListener { void onOthersChanged(Intent intent); }

	public interface QueueListener extends EventListener { void onQueueChanged(Intent intent); }

	public interface FavsListener extends EventListener { void onFavsChanged(Intent intent); }

	public interface ListsListener extends EventListener { void onListsChanged(Intent intent); }
}
