/*
 * Base for intro pages: on attach it takes the host activity as a PageSwitchListener, and a click
 * on the optional process button, or on any view a subclass wires to this listener, calls
 * switchPage with this page and mTag.
 */
package com.pelmeren.aimp.rc.help.intro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicFragment;

/**
 * Abstract base class for intro fragments
 */
public abstract class IntroPageFragment extends BasicFragment
        implements View.OnClickListener {

    private PageSwitchListener mPageListener;

    /**
     * Left at 0 unless a subclass sets it; only page 3 does, to choose between its two actions.
     */
    protected int mTag;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mPageListener = (PageSwitchListener) getActivity();
        } catch (ClassCastException e) {
            new IllegalStateException("Activity must implement all interfaces!");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View buttonProcess = view.findViewById(R.id.intro_page_button_process);
        if (buttonProcess != null) {
            buttonProcess.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        mPageListener.switchPage(this, mTag);
    }
}
