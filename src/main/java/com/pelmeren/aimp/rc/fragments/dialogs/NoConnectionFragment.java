/*
 * Shows a dialog while there is no connection. The user can pick a saved connection profile and
 * reconnect, or finish. Connect requests the versions for the chosen profile through the
 * Controller. On success it applies the profile, closes the dialog and starts a Checker run. A
 * broadcast receiver listens for checker start and finish actions: it disables Connect and shows
 * progress while a check runs, and it dismisses the dialog when a check ends without failure. The
 * Connect listener is attached in onShow instead of through the builder, so a click leaves the
 * dialog open until the result is known.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.remote.Checker;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;
import com.pelmeren.aimp.rc.settings.storage.ProfilesDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment to show if there is no connection to AIMP
 */
public class NoConnectionFragment extends BasicDialogFragment implements Indicatable, DialogInterface.OnShowListener,
        View.OnClickListener, DialogInterface.OnClickListener {

    private AimpRc mAimpRc;
    private Controller mControl;
    /** Activity that this dialog is attached to */
    private GeneralActivity mActivity;

    private ProgressBar mProgressBar;
    private Button mPositiveButton;
    private Spinner mSpinner;
    private AlertDialog mDialog;
    private List<ConnectionProfile> mProfiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity and application are cached here; the cast requires the host to be a
        // GeneralActivity.
        mActivity = (GeneralActivity) getActivity();
        mAimpRc = (AimpRc) getActivity().getApplication();
        mControl = mAimpRc.getController();

        setCancelable(false); // prohibit cancelling with the back key
        super.onCreate(savedInstanceState);
    }

    /**
     * Initialize spinner with profiles
     * @param root View
     */
    private void initSpinner(View root) {
        // Names are added in the same order as mProfiles, so a spinner position indexes mProfiles
        // directly in onClick.
        mProfiles = ProfilesDatabase.get().getProfiles();
        ArrayList<String> names = new ArrayList<>(mProfiles.size());
        for (ConnectionProfile profile : mProfiles) {
            names.add(profile.getName());
        }
        mSpinner = (Spinner) root.findViewById(R.id.disc_spinner);

        ArrayAdapter<String> profilesAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, names);
        mSpinner.setAdapter(profilesAdapter);
    }

    /**
     * Update warning text message based on current {@link AimpRc#isAimpClosed()} value
     * @param root Root view
     */
    private void initText(View root) {
        TextView warningText = (TextView) root.findViewById(R.id.disc_text);
        if (mAimpRc.isAimpClosed()) {
            warningText.setText(getString(R.string.disconnected_dialog_aimp_closed));
        } else {
            warningText.setText(getString(R.string.disconnected_dialog_lost_connection));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_no_connection, null);

        initText(root);
        initSpinner(root);
        mProgressBar = (ProgressBar) root.findViewById(R.id.disc_progressbar);
        // INVISIBLE rather than GONE keeps the bar's space reserved, so the layout does not shift
        // when progress appears.
        mProgressBar.setVisibility(View.INVISIBLE);

        // The positive button gets no listener here; onShow attaches one to the button itself, so
        // the standard dismiss on click does not happen. The negative button uses this fragment's
        // DialogInterface handler.
        mDialog = new AlertDialog.Builder(getActivity())
                .setNegativeButton(R.string.finish, this)
                .setPositiveButton(R.string.connect, null)
                .setView(root)
                .create();

        // Together with setCancelable(false), neither the back key nor a touch outside closes the
        // dialog.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnShowListener(this);

        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelmeren.aimp.rc.CHECKER_STARTED");
        filter.addAction("com.pelmeren.aimp.rc.CHECKER_FINISHED");
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the fragment's view.
        Utils.registerReceiver(mUpdateStateReceiver, getActivity(), filter);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Utils.unregisterReceiver(mUpdateStateReceiver, getActivity());

        super.onDestroyView();
    }

    private BroadcastReceiver mUpdateStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STARTED disables Connect and shows progress. FINISHED with update_failed true
            // enables it again and hides progress. FINISHED without that flag counts as a
            // successful reconnect, so the dialog closes, with state loss allowed in case state
            // was already saved.
            boolean enable = intent.getAction().equals("com.pelmeren.aimp.rc.CHECKER_STARTED");
            boolean failed = intent.getBooleanExtra("update_failed", false);
            if (enable || failed) {
                mPositiveButton.setEnabled(!enable);
                setRefreshing(enable);
            } else { // i.e. successful reconnect
                dismissAllowingStateLoss();
            }
        }
    };

    @Override
    public void setRefreshing(boolean refreshing) {
        mPositiveButton.setEnabled(!refreshing);
        mProgressBar.setVisibility(refreshing
                ? View.VISIBLE
                : View.INVISIBLE);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The dialog button exists only after the dialog is shown, which is why it is fetched
        // here.
        mPositiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mPositiveButton.setOnClickListener(this);
    }

    /**
     * Click listener for the positive button: connects using the selected profile
     * @param v View
     */
    @Override
    public void onClick(View v) {
        int position = mSpinner.getSelectedItemPosition();
        // The spinner reports INVALID_POSITION when nothing is selected, for example when there
        // are no profiles, and the click is then ignored.
        if (position == Spinner.INVALID_POSITION) {
            return;
        }

        final ConnectionProfile selectedProfile = mProfiles.get(position);

        mControl.getVersionsExplicit(new OnResultListener<Controller.AimpVersions>(mActivity.getApplicationContext(), this) {
            @Override
            public void onPrepare() {
                // Toasts for this request are switched off before the default preparation runs.
                setSuppressToasts(true);
                super.onPrepare();
            }

            @Override
            public void onResult(Controller.AimpVersions result) {
                // The fetched versions are stored on the profile, and the controller switches to
                // it before the dialog closes and a check starts.
                selectedProfile.setVersions(result);
                mControl.setConnectionProfile(selectedProfile);
                dismissAllowingStateLoss();

                Checker.check(mAimpRc, getFragmentManager(), 1);
                // default handling
                super.onResult(result);
            }
        }, selectedProfile);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The Finish button broadcasts the DOWN action; the dialog itself closes through the
        // standard AlertDialog button behaviour.
        Utils.sendBroadcast(new Intent("com.pelmeren.aimp.rc.DOWN"), getActivity());
    }
}
