/*
 * Base activity that takes the application object, its AimpState and its Controller in onCreate
 * for subclasses to use. It also registers a ShutdownReceiver there, so the shutdown broadcast
 * finishes the activity, and unregisters it in onDestroy. Subclasses that call
 * setShutdownOwner(true) skip this automatic pairing and manage the receiver themselves.
 * getFragmentManager throws unless setNeedNativeFragmentManager(true) was called, which steers
 * code to the support fragment manager.
 */
package com.pelmeren.aimp.rc.base;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.common.ShutdownReceiver;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.remote.Controller;

public class BasicActivity extends FragmentActivity implements Indicatable {

	protected AimpRc mAimpRc;
	protected Controller mControl;
	protected AimpState mAimpState;
	private ShutdownReceiver mShutdownReceiver;

	/**
	 * Must be set before onCreate and stay the same until onDestroy, or the receiver registered in
	 * onCreate is never unregistered.
	 */
	private boolean mShutdownOwner;
	private boolean mNeedNativeFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAimpRc = (AimpRc) getApplication();
		mAimpState = mAimpRc.getAimpState();
		mControl = mAimpRc.getController();

		if (!mShutdownOwner) {
			setShutdownListenerEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!mShutdownOwner) {
			setShutdownListenerEnabled(false);
		}
	}

	/**
	 * Does nothing here, so Indicatable callers see no effect unless a subclass overrides it.
	 */
	@Override
	public void setRefreshing(boolean refreshing) {
		// default implementation for all activities
	}

	protected void setShutdownListenerEnabled(boolean enabled) {
		if (enabled) {
			mShutdownReceiver = ShutdownReceiver.registerForShutdown(this);
		} else if (mShutdownReceiver != null) {
			// Runs only after an earlier enable call; mShutdownReceiver is cleared here.
			mShutdownReceiver.unregister();
			mShutdownReceiver = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action-bar home button closes this activity rather than navigating up.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void setNeedNativeFragmentManager(boolean value) {
		mNeedNativeFragmentManager = value;
	}

	@Override
	public FragmentManager getFragmentManager() {
		if (mNeedNativeFragmentManager) {
			return super.getFragmentManager();
		} else {
			throw new IllegalStateException(
					"You must use getSupportFragmentManager().");
		}
	}

	/**
	 * True between an enable and the matching disable, because a disable clears the field.
	 */
	public boolean isShutdownListenerEnabled() {
		return mShutdownReceiver != null;
	}

	/**
	 * Passing true makes onCreate and onDestroy skip registration; the field's comment says when
	 * this must be called.
	 */
	protected void setShutdownOwner(boolean owner) {
		mShutdownOwner = owner;
	}

}
