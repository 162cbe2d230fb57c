/*
 * Base for intro steps. On attach it takes the activity as its PageNavigator and binds the
 * optional next button; a click reports the page itself with pageIndex as the action code.
 * Subclasses supply getPageNumber, which the navigator switches on.
 */
package com.pelmeren.aimp.rc.intro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.util.Utils;

public abstract class IntroPage extends BaseFragment implements View.OnClickListener {

    protected PageNavigator navigator;

    /**
     * Action code sent with navigate; stays 0 unless a subclass changes it, as ScanPage does.
     */
    protected int pageIndex;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigator = (PageNavigator) findListener(new Object[]{activity});
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View nextButton = Utils.findViewById(view, R.id.intro_page_button_process);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        proceed();
    }

    protected void proceed() {
        navigator.navigate(this, pageIndex);
    }

    protected abstract int getPageNumber();
}
