/*
 * Base for screens hosted in a drawer activity. It forwards drawer and title calls to its
 * activity, takes the controller and AIMP state from the application, and listens for AIMP events
 * while its view exists. The host must implement both Drawer and Indicatable, which onAttach
 * checks. onCreateView registers the event receiver and sets the action bar title from getTitle,
 * and onDestroyView unregisters the receiver.
 */
package com.pelmeren.aimp.rc.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.aimp.AimpEventReceiver;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.interfaces.Drawer;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.remote.Controller;

public abstract class BaseFragment extends Fragment implements AimpEventReceiver.onAimpEventListener, Drawer {
    protected static final String TAG = BaseFragment.class.getSimpleName();

    protected Controller mControl;
    protected AimpState mAimpState;
    protected AimpRc mAimpRc;

    private AimpEventReceiver mReceiver;

    private Drawer mDrawerActivity;
    private Indicatable mIndicatableActivity;

    /**
     * Used as the action bar title each time the view is created.
     */
    public abstract String getTitle();

    @Override public DrawerLayout getDrawer() {
        return mDrawerActivity.getDrawer();
    }

    @Override public View getDrawerContent() {
        return mDrawerActivity.getDrawerContent();
    }

    @Override public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerActivity.getDrawerToggle();
    }

    protected Indicatable getIndicatableActivity() {
        return mIndicatableActivity;
    }

    @Override public void setActionBarTitle(String title) {
        mDrawerActivity.setActionBarTitle(title);
    }

    /**
     * A host missing either interface fails here with a ClassCastException naming the activity,
     * instead of failing later at first use.
     */
    @Override public void onAttach(Activity activity) {
        try {
            mDrawerActivity = (Drawer) getActivity();
            mIndicatableActivity = (Indicatable) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity() +
                    " must implement all the necessary interfaces.");
        }
        super.onAttach(activity);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be AimpRc. Controller and state are read once at creation, so if
        // the application later replaces them, this fragment keeps the earlier references.
        mAimpRc = (AimpRc) getActivity().getApplication();
        mAimpState = mAimpRc.getAimpState();
        mControl = mAimpRc.getController();
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered once per view and paired with the unregister in onDestroyView, so events stop
        // once the view is gone.
        mReceiver = AimpEventReceiver.registerForEvents(getActivity(), this);
        setActionBarTitle(getTitle());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Relies on onCreateView having run, since mReceiver is only set there.
        mReceiver.unregisterEventsReceiver(getActivity());
    }
}
