/*
 * Shows connection profiles as two-line rows and probes each host in the background for its
 * versions. Each ConnectionProfile is wrapped in a ProfileInfo that holds scan state. requeryHosts
 * or notifySingleHostMayChanged resets that state and passes each profile to
 * Controller.getVersionsExplicit on the shared executor, with an AvailabilityListener bound to the
 * profile's index. The listener stores the outcome, counts finished probes to tell a
 * CheckerListener when a full scan starts and ends, and refreshes the views. fillHolder turns that
 * state into a hint and a strike-through for unsupported versions.
 */
package com.pelmeren.aimp.rc.launcher;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.ViewHolderAdapter;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.pelmeren.aimp.rc.remote.json.WrongCredentialsException;
import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.auth.AuthenticationException;

/**
 * Adapter for hosts. Checks availability and versions of each host.
 */
class LauncherProfilesAdapter extends ViewHolderAdapter<LauncherProfilesViewHolder> implements SpinnerAdapter {
    private static final String TAG = LauncherProfilesAdapter.class.getSimpleName();
    /**
     * A color int of 0 is fully transparent, so unselected rows keep the list's own background.
     */
    private static final int UNSELECTED_BG_COLOR = 0;
    private static final int SELECTED_BG_COLOR = 0x30CFCFCF;

    /**
     * These row kinds only pick the background in fillHolder; they are never reported to the list
     * as view types.
     */
    private static final int TYPE_SIMPLE = 0;
    private static final int TYPE_SELECTED = 1;

    /**
     * Set while a single-profile re-check from notifySingleHostMayChanged runs; the listener then
     * skips the started and finished callbacks and reports only onItemScanned.
     */
    private boolean mSingleChecking;
    /**
     * Count of finished probes since the last reset; a full scan ends when it equals
     * mProfiles.size().
     */
    private volatile int mCheckedAmount;
    private List<ProfileInfo> mProfiles;
    private Context mContext;
    private ExecutorService mVersionsExecutor;
    private boolean mChecking;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedItem is called.
     */
    private int mSelectedItem = -1;
    private CheckerListener mUpdateListener;
    /**
     * Integer.MAX_VALUE marks the baseline as not captured yet; initHolder stores the first text1
     * paint flags, which later mean "not struck through".
     */
    private int mDefaultPaintFlags = Integer.MAX_VALUE;

    public LauncherProfilesAdapter(List<ConnectionProfile> profiles, LayoutInflater inflater) {
        super(inflater);
        mContext = inflater.getContext();
        mProfiles = new ArrayList<>();
        prepareProfilesInfo(profiles);

        // A cached pool lets every host probe run at once instead of waiting behind slower hosts.
        mVersionsExecutor = Executors.newCachedThreadPool();
    }

    private void prepareProfilesInfo(List<ConnectionProfile> profiles) {
        mProfiles.clear();
        for (int i = 0; i < profiles.size(); i++) {
            ConnectionProfile profile = profiles.get(i);
            mProfiles.add(new ProfileInfo(profile));
        }
    }

    public void closeExecutor() {
        // Call when the adapter is done; shutdownNow interrupts probes still running and drops any
        // not yet started.
        mVersionsExecutor.shutdownNow();
    }

    @Override
    public int getCount() {
        return mProfiles != null ? mProfiles.size() : 0;
    }

    @Override
    public ProfileInfo getItem(int i) {
        return mProfiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private int getPrivateItemViewType(int position) {
        return position == mSelectedItem ? TYPE_SELECTED : TYPE_SIMPLE;
    }

    @Override
    protected int getLayoutId() {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    protected LauncherProfilesViewHolder getViewsHolder() {
        return new LauncherProfilesViewHolder();
    }

    @Override
    protected void initHolder(LauncherProfilesViewHolder holder, View view) {
        holder.viewGroup = view;
        holder.textMain = (TextView) view.findViewById(android.R.id.text1);
        holder.textSecondary = (TextView) view.findViewById(android.R.id.text2);
        if (mDefaultPaintFlags == Integer.MAX_VALUE) {
            mDefaultPaintFlags = holder.textMain.getPaintFlags();
        }
    }

    private String getAvailableHostHint(ProfileInfo profile, LauncherProfilesViewHolder holder) {
        final String hint;
        // Strike through the name when the reported versions fail Utils.isAllSupported, and
        // restore the baseline flags otherwise, because a holder filled again for another profile
        // would keep the previous row's look.
        if (!Utils.isAllSupported(profile.getVersions())) {
            if (holder.textMain.getPaintFlags() == mDefaultPaintFlags) {
                holder.textMain.setPaintFlags(holder.textMain.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            if (holder.textMain.getPaintFlags() != mDefaultPaintFlags) {
                holder.textMain.setPaintFlags(mDefaultPaintFlags);
            }
        }
        hint = String.format(mContext.getString(R.string.scanner_found_aimp_ver), profile.getVersions().getAimpVersion());
        return hint;
    }

    private String getProtectedHostHint(ProfileInfo profile, LauncherProfilesViewHolder holder) {
        String hint;
        // The listener marks a host PROTECTED only together with NOT_AUTHORIZED or
        // WRONG_CREDENTIALS, so any other status here throws.
        switch (profile.getAuthorizationStatus()) {
            case NOT_AUTHORIZED:
                hint = mContext.getString(R.string.scanner_auth_failed);
                break;
            case WRONG_CREDENTIALS:
                hint = mContext.getString(R.string.scanner_need_credentials);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return hint;
    }

    @Override
    protected void fillHolder(LauncherProfilesViewHolder holder, int position) {
        ProfileInfo profile = mProfiles.get(position);
        holder.textMain.setText(profile.getName());
        String hint = null;

        // Until its probe reports, a profile stays NOT_SCANNED and the row shows the checking text
        // instead of a result.
        if (profile.isChecked()) {
            switch (profile.getConnectionStatus()) {
                case AVAILABLE:
                    hint = getAvailableHostHint(profile, holder);
                    break;
                case PROTECTED:
                    hint = getProtectedHostHint(profile, holder);
                    break;
                case NOT_AVAILABLE:
                    hint = mContext.getString(R.string.scanner_not_found);
                    break;
                case NOT_SCANNED:
                default:
                    break;
            }
        } else {
            hint = mContext.getString(R.string.scanner_checking);
        }
        holder.textSecondary.setText(hint);
        // The background is set both ways on every fill, so a holder filled again for another
        // position does not keep its highlight.
        holder.viewGroup.setBackgroundColor(getPrivateItemViewType(position) == TYPE_SELECTED ? SELECTED_BG_COLOR : UNSELECTED_BG_COLOR);
    }

    public boolean isChecking() {
        return mChecking;
    }

    public void notifyHostsChanged() {
        // Resetting the statuses before notifying makes every row redraw with the checking text
        // while the probes run.
        requeryHosts();
        notifyDataSetChanged();
    }

    public void notifyHostsMayChanged(List<ConnectionProfile> profiles) {
        prepareProfilesInfo(profiles);
        notifyHostsChanged();
    }

    public void notifySingleHostMayChanged(int itemNum, ConnectionProfile profile) {
        // Marking the check as single leaves mChecking and the started and finished callbacks
        // untouched; resetting the count lets onFinish count just this one result.
        mSingleChecking = true;
        mCheckedAmount = 0;
        ProfileInfo prof = new ProfileInfo(profile);
        // A fresh wrapper replaces the old one because ProfileInfo refuses setIp, setName and
        // setPort.
        mProfiles.set(itemNum, prof);
        notifyDataSetChanged();
        prof.setVersions(null);
        prof.setConnectionStatus(ConnectionStatus.NOT_SCANNED);

        // The listener keeps itemNum and reads mProfiles at that index when the result arrives.
        Controller.getVersionsExplicit(new AvailabilityListener(itemNum), prof, mVersionsExecutor);
    }

    public void requeryHosts() {
        int counter = 0;
        // A full scan clears the single flag and the count, so listeners created before any result
        // is counted report onCheckingStarted.
        mSingleChecking = false;
        mCheckedAmount = 0;
        for (ProfileInfo profile: mProfiles) {
            profile.setVersions(null);
            profile.setConnectionStatus(ConnectionStatus.NOT_SCANNED);
            final int i = counter++;
            Controller.getVersionsExplicit(new AvailabilityListener(i), profile, mVersionsExecutor);
        }
    }

    public void setCheckerListener(CheckerListener updateListener) {
        mUpdateListener = updateListener;
    }

    public void setSelectedItem(int selectedItem) {
        mSelectedItem = selectedItem;
        notifyDataSetChanged();
    }

    /**
     * Wraps a profile with its scan outcome; address, name and port are read-only here, while
     * versions stay settable for the listener.
     */
    public static class ProfileInfo extends ConnectionProfile {
        private AuthorizationStatus mAuthorizationStatus;
        private ConnectionStatus mConnectionStatus = ConnectionStatus.NOT_SCANNED;

        public ProfileInfo(ConnectionProfile profile) {
            super(profile);
        }

        public AuthorizationStatus getAuthorizationStatus() {
            return mAuthorizationStatus;
        }

        public void setAuthorizationStatus(AuthorizationStatus authorizationStatus) {
            this.mAuthorizationStatus = authorizationStatus;
        }

        public boolean isChecked() {
            return mConnectionStatus != ConnectionStatus.NOT_SCANNED;
        }

        public void setConnectionStatus(ConnectionStatus connectionStatus) {
            this.mConnectionStatus = connectionStatus;
        }

        public ConnectionStatus getConnectionStatus() {
            return mConnectionStatus;
        }

        @Override
        public void setIp(String ip) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setName(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPort(int port) {
            throw new UnsupportedOperationException();
        }
    }

    public enum ConnectionStatus {
        AVAILABLE, NOT_AVAILABLE, PROTECTED, NOT_SCANNED
    }

    public enum AuthorizationStatus {
        AUTHORIZED, NOT_AUTHORIZED, WRONG_CREDENTIALS
    }

    public interface CheckerListener {
        public void onCheckingStarted();

        public void onCheckingFinished();

        public void onItemScanned(int itemNum, boolean available);
    }

    private class AvailabilityListener extends OnResultListener<Controller.AimpVersions> {
        private int mItemNum;
        private boolean mAvailable;

        public AvailabilityListener(int itemNum) {
            super(null, null);
            // During a full scan, listeners built while no result is counted mark checking as
            // started and notify mUpdateListener; single re-checks skip this.
            if (mCheckedAmount == 0 && !mSingleChecking) {
                mChecking = true;
                if (mUpdateListener != null)
                    mUpdateListener.onCheckingStarted();
            }
            mItemNum = itemNum;
        }

        @Override
        public void onException(Exception e) {
            // Credential failures mark the host PROTECTED with the matching authorization status;
            // any other exception marks it NOT_AVAILABLE. Versions are cleared either way.
            ProfileInfo prof = mProfiles.get(mItemNum);
            prof.setVersions(null);
            mAvailable = false;
            if (e instanceof WrongCredentialsException) {
                prof.setAuthorizationStatus(AuthorizationStatus.WRONG_CREDENTIALS);
                prof.setConnectionStatus(ConnectionStatus.PROTECTED);
            } else if (e instanceof AuthenticationException) {
                prof.setAuthorizationStatus(AuthorizationStatus.NOT_AUTHORIZED);
                prof.setConnectionStatus(ConnectionStatus.PROTECTED);
            } else {
                prof.setConnectionStatus(ConnectionStatus.NOT_AVAILABLE);
            }
            super.onException(e);
        }

        @Override
        public void onFinish(Controller.AimpVersions aimpVersions) {
            // Each finished probe raises the count; with three profiles, the third call brings it
            // to 3, equal to the size, and ends the full scan.
            mCheckedAmount++;
            // mAvailable holds whatever onResult or onException last set, or false if neither did.
            if (mUpdateListener != null)
                mUpdateListener.onItemScanned(mItemNum, mAvailable);

            if (mCheckedAmount == mProfiles.size() && !mSingleChecking) {
                mChecking = false;
                if (mUpdateListener != null)
                    mUpdateListener.onCheckingFinished();
            }
            // Refresh after every result so each row shows its new hint as soon as it is known.
            notifyDataSetChanged();
            super.onFinish(aimpVersions);
        }

        @Override
        public void onResult(Controller.AimpVersions versions) {
            // A reply with versions means the host answered and accepted the request, so it is
            // marked AVAILABLE and AUTHORIZED.
            ProfileInfo prof = mProfiles.get(mItemNum);
            prof.setVersions(versions);
            prof.setConnectionStatus(ConnectionStatus.AVAILABLE);
            prof.setAuthorizationStatus(AuthorizationStatus.AUTHORIZED);
            mAvailable = true;
            super.onResult(versions);
        }
    }
}
