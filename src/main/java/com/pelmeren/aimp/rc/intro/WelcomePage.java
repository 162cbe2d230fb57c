/*
 * First intro page, showing a static layout whose next button, bound by IntroPage, sends page
 * number 1 so the activity opens ContentPage.
 */
package com.pelmeren.aimp.rc.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.R;

public class WelcomePage extends IntroPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_page_1, null);
    }

    @Override
    protected int getPageNumber() {
        return 1;
    }
}
