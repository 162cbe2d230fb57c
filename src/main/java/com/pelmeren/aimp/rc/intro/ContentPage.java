/*
 * Second intro page, showing text from a string resource with links made clickable through
 * linkifyText and SafeLinkMovementMethod. Its next button, bound by IntroPage, reports page number
 * 2, which makes the activity show ScanPage.
 */
package com.pelmeren.aimp.rc.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.misc.SafeLinkMovementMethod;
import com.pelmeren.aimp.rc.util.Utils;

public class ContentPage extends IntroPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_page_2, null);
        TextView content = (TextView) Utils.findViewById(view, R.id.intro_page_content);
        content.setText(Utils.linkifyText(getActivity(), getString(R.string.intro_content_2)));
        content.setMovementMethod(SafeLinkMovementMethod.getInstance(getActivity()));
        return view;
    }

    @Override
    protected int getPageNumber() {
        return 2;
    }
}
