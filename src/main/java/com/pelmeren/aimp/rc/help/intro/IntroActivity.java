/*
 * Runs a four-page first-launch wizard in one fragment container. Each page's click reaches
 * switchPage through PageSwitchListener, which picks the next step from the page's class: pages 1
 * and 2 advance, page 3 opens either the network scanner or the profile editor, and page 4 ends
 * setup. Both dialogs report back through their listener callbacks, which store the profile in
 * ProfilesDatabase and move to page 4. Finishing marks the intro as shown in Preferences and
 * starts LauncherActivity.
 */
package com.pelmeren.aimp.rc.help.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicActivity;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.misc.CheckedLinkMovementMethod;
import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;
import com.pelmeren.aimp.rc.settings.profiles.ProfileEditorDialog;
import com.pelmeren.aimp.rc.settings.profiles.ProfilesFragment;
import com.pelmeren.aimp.rc.settings.profiles.ScannerFragment;
import com.pelmeren.aimp.rc.settings.storage.ContentValuesInterface;
import com.pelmeren.aimp.rc.settings.storage.Preferences;
import com.pelmeren.aimp.rc.settings.storage.ProfilesDatabase;

/**
 * Activity for help intro screen.
 */
public class IntroActivity extends BasicActivity implements
        PageSwitchListener,
        ProfileEditorDialog.OnProfileCommitListener,
        ScannerFragment.OnScannerDialogListener {

    @Override
    public void switchPage(IntroPageFragment currentPage, int tag) {
        // The page classes don't extend each other, so at most one of these branches runs per
        // call.
        if (currentPage instanceof IntroPage1Fragment) {
            switchPageTo(new IntroPage2Fragment(), false);
        }

        if (currentPage instanceof IntroPage2Fragment) {
            switchPageTo(new IntroPage3Fragment(), false);
        }

        if (currentPage instanceof IntroPage3Fragment) {
            // tag is the IntroPage3Fragment constant set by the clicked button; if
            // ensureWifiEnabled returns false no scanner is shown and the wizard stays on page 3.
            if (tag == IntroPage3Fragment.SCAN) {
                if (ProfilesFragment.ensureWifiEnabled(this)) {
                    ScannerFragment scannerFragment = new ScannerFragment();
                    scannerFragment.show(getSupportFragmentManager(),
                                         ScannerFragment.MANAGER_TAG
                    );
                }

            } else if (tag == IntroPage3Fragment.ADD) {
                // The editor is created with null, and onProfileEditingFinished accepts only a new
                // profile from it.
                ProfileEditorDialog editorDialog = ProfileEditorDialog.newInstance(null);
                editorDialog.show(getSupportFragmentManager(), ProfileEditorDialog.MANAGER_TAG);
            }
        }

        if (currentPage instanceof IntroPage4Fragment) {
            setupFinished();
        }
    }

    private void setupFinished() {
        // finish() only marks this activity to close after the current call returns, so the flag
        // is still saved and LauncherActivity started with two boolean extras.
        finish();

        Preferences.get().setIntroShowed(true);

        Intent intent = new Intent(this, LauncherActivity.class);
        intent.putExtra("request_boot", true);
        intent.putExtra("intro_shown", true);
        startActivity(intent);
    }

    @Override
    public boolean onAddProfile(ConnectionProfile profile, ScannerFragment fragment) {
        addFirstProfile(profile);
        switchPageTo(new IntroPage4Fragment(), false);
        return true;
    }

    @Override
    public boolean onProfileEditingFinished(ProfileEditorDialog.ProfileValues values, boolean isNew) {
        // Only new profiles can come from this wizard; an edit of an existing one is rejected with
        // IllegalArgumentException.
        if (!isNew) {
            throw new IllegalArgumentException("Should be new!");
        }

        addFirstProfile(values);
        switchPageTo(new IntroPage4Fragment(), false);
        return true;
    }

    private void addFirstProfile(ContentValuesInterface values) {
        ProfilesDatabase.get().addProfile(values);
    }

    /**
     * first is true only for the initial page: it skips the slide animation and the back stack
     * entry, so Back on page 1 leaves the activity while Back on later pages returns to the
     * previous page with the reverse slide.
     */
    private void switchPageTo(Fragment newPageFragment, boolean first) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (!first) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                                                    R.anim.slide_out_left,
                                                    android.R.anim.slide_in_left,
                                                    android.R.anim.slide_out_right
            );
        }
        fragmentTransaction.replace(R.id.intro_fragment_content, newPageFragment);
        if (!first) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // On recreation the fragment manager restores the current page, so replacing it here would
        // reset the wizard to page 1.
        if (savedInstanceState == null) {
            switchPageTo(new IntroPage1Fragment(), true);
        }
    }

    public static class IntroPage4Fragment extends IntroPageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated with a null parent, so the layout parameters of the layout's root are not
            // applied.
            View root = inflater.inflate(R.layout.intro_page_4, null);
            return root;
        }
    }

    public static class IntroPage3Fragment extends IntroPageFragment {

        /**
         * Tags passed to switchPage; SCAN equals the default mTag of 0.
         */
        public static final int SCAN = 0;
        public static final int ADD = 1;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.intro_page_3, null);

            root.findViewById(R.id.intro_scan).setOnClickListener(this);
            root.findViewById(R.id.intro_add_manually).setOnClickListener(this);

            return root;
        }

        @Override
        public void onClick(View v) {
            // Any view other than the scan button, including the manual-add button, is treated as
            // ADD; mTag is set before super.onClick forwards it.
            boolean isScanButton = getView().findViewById(R.id.intro_scan) == v;
            mTag = !isScanButton ? ADD : SCAN;
            super.onClick(v);
        }
    }

    public static class IntroPage2Fragment extends IntroPageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.intro_page_2, null);
            TextView content = (TextView) root.findViewById(R.id.intro_page_content);

            // Allows links to be clickable
            content.setText(Utils.linkifyPluginText(getString(R.string.intro_content_2)));
            content.setMovementMethod(CheckedLinkMovementMethod.getInstance(getActivity()));

            return root;
        }
    }

    public static class IntroPage1Fragment extends IntroPageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.intro_page_1, null);
            return layout;
        }
    }
}
