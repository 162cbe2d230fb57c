/*
 * Shows the donate layout and makes its tagged text items copy their own text to the clipboard.
 * onCreateView registers the fragment as the click listener on those items, and onClick copies the
 * clicked item's text and confirms with a toast.
 */
package com.pelmeren.aimp.rc.donate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicFragment;

public class DonateFragment extends BasicFragment implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // The listener is attached only to TextView children, so the cast holds for every click
        // this receives.
        String copyTest = ((TextView) view).getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text also serves as the clip's label.
        ClipData clip = ClipData.newPlainText(copyTest, copyTest);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), getString(R.string.clipboard_copied),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_donate, null);
        ViewGroup parent = (ViewGroup) v.findViewById(R.id.donate_container);

        // Only direct children of donate_container are scanned, so tagged items nested deeper get
        // no listener. A child qualifies when it is a TextView whose tag's string equals
        // donate_item_tag.
        final String TAG = getString(R.string.donate_item_tag);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Object tag = child.getTag();
            if (child instanceof TextView && tag != null && tag.toString().equals(TAG)) {
                child.setOnClickListener(this);
            }
        }
        return v;
    }
}
