/*
 * Turns the six AIMP remote broadcast actions into typed listener calls. registerForEvents builds
 * a receiver bound to one listener, registers it through Utils for exactly those actions, and
 * returns it. The caller keeps that receiver and later calls unregisterEventsReceiver on it.
 * onReceive picks the callback by matching the action and checking which listener sub-interfaces
 * the listener implements, so a listener receives only the events whose interfaces it declares.
 */
package com.pelmeren.aimp.rc.aimp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelmeren.aimp.rc.common.Utils;

public class AimpEventReceiver extends BroadcastReceiver {
	/**
	 * Set only in registerForEvents; when it is null, every instanceof check below fails and all
	 * events are dropped.
	 */
	private onAimpEventsListener mListener;

	public static AimpEventReceiver registerForEvents(Context aContext, onAimpEventsListener aListener) {
		final AimpEventReceiver receiver = new AimpEventReceiver();
		receiver.mListener = aListener;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelmeren.aimp.rc.events.SONG_CHANGED");
		filter.addAction("com.pelmeren.aimp.rc.events.SONG_PAUSED");
		filter.addAction("com.pelmeren.aimp.rc.events.OTHERS_CHANGED");
		filter.addAction("com.pelmeren.aimp.rc.events.LISTS_CHANGED");
        filter.addAction("com.pelmeren.aimp.rc.events.QUEUE_CHANGED");
        filter.addAction("com.pelmeren.aimp.rc.events.FAVS_CHANGED");
        Utils.registerReceiver(receiver, aContext, filter);
		return receiver;
	}
	
	public void unregisterEventsReceiver(Context aContext){
	    Utils.unregisterReceiver(this, aContext);
	}
	
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		String action = aIntent.getAction();
		// The checks are independent, but an intent carries a single action, so at most one
		// callback runs per broadcast. A listener without the matching interface silently ignores
		// that event.
		if (action.equals("com.pelmeren.aimp.rc.events.SONG_CHANGED") && 
		    	mListener instanceof onAimpSongChangedListener){
			((onAimpSongChangedListener)mListener).onSongChanged(aIntent);
		}
		if (action.equals("com.pelmeren.aimp.rc.events.SONG_PAUSED")  && 
		    	mListener instanceof onAimpSongPausedListener){
			((onAimpSongPausedListener)mListener).onSongPaused(aIntent);
		}
		if (action.equals("com.pelmeren.aimp.rc.events.OTHERS_CHANGED")  && 
		    	mListener instanceof onAimpOthersChangedListener){
            ((onAimpOthersChangedListener)mListener).onOthersChanged(aIntent);
        }
		if (action.equals("com.pelmeren.aimp.rc.events.LISTS_CHANGED")  && 
		    	mListener instanceof onAimpListsChangedListener){
			((onAimpListsChangedListener)mListener).onListsChanged(aIntent);
		}
        if (action.equals("com.pelmeren.aimp.rc.events.QUEUE_CHANGED")  && 
                mListener instanceof onAimpQueueChangedListener){
            ((onAimpQueueChangedListener)mListener).onQueueChanged(aIntent);
        }
        if (action.equals("com.pelmeren.aimp.rc.events.FAVS_CHANGED")  && 
                mListener instanceof onAimpFavsChangedListener){
            ((onAimpFavsChangedListener)mListener).onFavsChanged(aIntent);
        }
	}
	
	/**
	 * Marker type with no methods; it lets the one listener field hold any combination of the
	 * event interfaces below.
	 */
	public interface onAimpEventsListener{}
	public interface onAimpSongChangedListener extends onAimpEventsListener{public void onSongChanged(Intent aIntent);}
	public interface onAimpSongPausedListener extends onAimpEventsListener{
        public void onSongPaused(Intent aIntent);
    }
	public interface onAimpOthersChangedListener extends onAimpEventsListener{public void onOthersChanged(Intent aIntent);}
	public interface onAimpListsChangedListener extends onAimpEventsListener{public void onListsChanged(Intent aIntent);}
	public interface onAimpQueueChangedListener extends onAimpEventsListener{public void onQueueChanged(Intent aIntent);}
	public interface onAimpFavsChangedListener extends onAimpEventsListener{public void onFavsChanged(Intent aIntent);}

	/**
	 * Covers song, pause, other-state and playlist events but not queue or favourites, so an
	 * implementer of only this interface never sees QUEUE_CHANGED or FAVS_CHANGED.
	 */
	public interface onAimpEventListener extends onAimpSongChangedListener,
											 onAimpSongPausedListener,
	                                         onAimpOthersChangedListener,
	                                         onAimpListsChangedListener{}
	
	/**
	 * Adds the queue and favourites interfaces, so an implementer gets callbacks for all six
	 * registered actions.
	 */
	public interface onAimpAllEventsListener extends onAimpEventListener,
													 onAimpQueueChangedListener,
													 onAimpFavsChangedListener {}
}
