package com.pelmeren.aimp.rc.uploaders;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Common;
import com.pelmeren.aimp.rc.fragments.dialogs.ProgressFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.RetainedDialogFragment;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;

import java.util.Locale;

/**
 * Handles capabilities from plugin, show dialog if needed, etc.
 */
public abstract class OnCapabilitiesListener extends OnResultListener<Controller.PluginCapabilities> {

    private Context mContext;
    private FragmentManager mFragmentManager;
    private AimpPermissions mPermissions;
    private int mTextId;
    private int mPositiveTextId;
    private String mHintUrl;
    private ProgressFragment mProgressFragment;

    /**
     * Constructs result listener
     *
     * @param context         Context - activity
     * @param fragmentManager Fragment manager of context
     * @param permissions     AIMP-PLUGIN permissions to request before executing commands
     * @param textId          Text to show in dialog when operation is not allowed
     * @param hintUrl         Not used; the hint URL is chosen by the default locale
     * @param positiveTextId  Text of positive button in "permissions are not granted" dialog
     */
    public OnCapabilitiesListener(Context context, FragmentManager fragmentManager,
                                  AimpPermissions permissions, int textId, String hintUrl,
                                  int positiveTextId) {
        super(context, null);
        mContext = context;
        mFragmentManager = fragmentManager;
        mPermissions = permissions;
        mTextId = textId;
        mPositiveTextId = positiveTextId;
        // The hintUrl argument is always replaced. The ru and uk languages get one anchor of the
        // settings wiki, and every other language gets the English page's Miscellaneous section.
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("ru") || lang.equals("uk")) {
            hintUrl = "https://code.google.com/p/aimp-control-plugin/wiki/SettingsDetails#\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438_\u0431\u0435\u0437_\u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0438";
        } else {
            hintUrl = "https://code.google.com/p/aimp-control-plugin/wiki/SettingsDetails?wl=en#Miscellaneous";
        }
        mHintUrl = hintUrl;
    }

    /**
     * Constructs result listener with default hint url and "OK" positive button
     * @param context         Context - activity
     * @param fragmentManager Fragment manager of context
     * @param permissions     AIMP-PLUGIN permissions to request before executing commands
     * @param textId          Text to show in dialog when operation is not allowed
     */
    public OnCapabilitiesListener(Context context, FragmentManager fragmentManager,
                                  AimpPermissions permissions, int textId) {
        // Passes null for the hint URL, which the main constructor overrides by locale anyway.
        this(context, fragmentManager, permissions, textId, null, android.R.string.ok);
    }

    @Override
    public void onPrepare() {
        // onFinish dismisses this fragment, so onPrepare must run before onFinish.
        mProgressFragment = new ProgressFragment();
        mProgressFragment.setMessage(mContext.getString(R.string.upload_checking_permissions));
        mProgressFragment.show(mFragmentManager, null);
        super.onPrepare();
    }

    /**
     * Final so that subclasses react only through onPermissionsGranted and onPermissionsDenied.
     * Each enum value is checked against its own capability flag.
     */
    @Override
    public final void onResult(Controller.PluginCapabilities object) {

        if ((mPermissions == AimpPermissions.UPLOADING && !object.isTrackUploading())
                || (mPermissions == AimpPermissions.DELETION && !object.isPhysicaTrackDeletion())) {
            onPermissionsDenied();
        } else {
            onPermissionsGranted();
        }
        // The base result handling runs after the granted or denied callback, not before.
        super.onResult(object);
    }

    /**
     * Called when requested operation is denied by remote plugin<br>
     * Setup default propmpt dialog and text to show as hint, override to create
     * custom action or prompts
     */
    protected void onPermissionsDenied() {
        // The dialog has only a positive button. It leads to a second help dialog rather than to
        // the operation.
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setMessage(mTextId)
                .setPositiveButton(mPositiveTextId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSomeHelp();
                    }
                })
                .create();
        RetainedDialogFragment fragment = RetainedDialogFragment.newInstance(alertDialog);
        fragment.show(mFragmentManager, null);
    }

    private void showSomeHelp() {
        // The neutral button opens the locale-chosen hint URL in a browser. It falls back to the
        // general settings page when the hint is empty.
        AlertDialog hintDialog = new AlertDialog.Builder(mContext)
                .setMessage(R.string.permissions_how_to)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.permissions_more_info, new DialogInterface.OnClickListener() {
                    private final String PLUGIN_SETTINGS_URL =
                            "https://code.google.com/p/aimp-control-plugin/wiki/SettingsDetails";

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (!TextUtils.isEmpty(mHintUrl)) {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(mHintUrl)));
                            } else {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(PLUGIN_SETTINGS_URL)));
                            }
                        } catch (ActivityNotFoundException a) {
                            Common.onActivityNotFound(a, mContext);
                        }
                    }
                })
                .create();
        RetainedDialogFragment hintFragment = RetainedDialogFragment.newInstance(hintDialog);
        hintFragment.show(mFragmentManager, null);
    }

    /**
     * Called when requested permissions are granted<br> User can use some feature when
     * permissions are granted
     */
    protected abstract void onPermissionsGranted();

    @Override
    public void onFinish(Controller.PluginCapabilities object) {
        // Assumes onPrepare ran and created mProgressFragment.
        mProgressFragment.dismissAllowingStateLoss();
        super.onFinish(object);
    }

    public enum AimpPermissions {
        DELETION, UPLOADING
    }
}
