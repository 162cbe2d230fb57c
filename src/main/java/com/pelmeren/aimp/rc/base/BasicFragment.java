/*
 * Base fragment that connects itself to its host and to player events. onAttach requires the
 * activity to implement Indicatable, and onCreate takes the application's AimpState and
 * Controller. onActivityCreated registers this fragment as an AimpEventReceiver listener and sets
 * the action-bar title. onDestroyView unregisters the listener, so events arrive only while the
 * view exists.
 */
package com.pelmeren.aimp.rc.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.aimp.AimpEventReceiver;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.remote.Controller;

public abstract class BasicFragment extends Fragment implements
		AimpEventReceiver.onAimpEventsListener {

	protected static final String TAG = BasicFragment.class.getSimpleName();

	protected AimpRc mAimpRc;
	protected Controller mControl;
	protected AimpState mAimpState;

	private AimpEventReceiver mReceiver;
	private Indicatable mIndicatableActivity;

	/**
	 * Subclasses return a title for the action bar; null leaves the current title unchanged.
	 */
	public String getTitle() {
		return null;
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			mIndicatableActivity = (Indicatable) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity()
					+ " must implement all the necessary interfaces.");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAimpRc = (AimpRc) getActivity().getApplication();
		mAimpState = mAimpRc.getAimpState();
		mControl = mAimpRc.getController();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mReceiver = AimpEventReceiver.registerForEvents(getActivity(), this);

		String title = getTitle();
		if (title != null) {
			getActivity().getActionBar().setTitle(title);
		}
	}

	@Override
	public void onDestroyView() {
		// Relies on onActivityCreated having run, since mReceiver is assigned there.
		mReceiver.unregisterEventsReceiver(getActivity());
		super.onDestroyView();
	}

	protected Indicatable getActivityIndicatable() {
		return mIndicatableActivity;
	}

}
