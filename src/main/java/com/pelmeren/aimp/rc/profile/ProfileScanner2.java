/*
 * Probes saved connection profiles and host/port candidates from a ProfileSource for a reachable
 * server, and reports what it finds to a ScanListener. startScan clears the results, stores the
 * source and launches a ScanTask on the AsyncTask thread pool. Its background thread runs
 * ProfileCheck probes on a 20-thread pool: every saved profile first, then each source candidate
 * not already saved. Finished checks are handed to publishResult through onProgressUpdate: saved
 * profiles are reported as updates, and new hosts are added to results once. CheckTask re-probes a
 * single profile the same way, and both tasks report onScanStarted and onScanFinished.
 */
package com.pelmeren.aimp.rc.profile;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.AimpRemoteController.VersionInfo;
import com.pelmeren.aimp.rc.api.NetUtils;
import com.pelmeren.aimp.rc.net.json.JsonRuntimeException;
import com.pelmeren.aimp.rc.misc.NamedThreadFactory;
import com.pelmeren.aimp.rc.profile.ConnectionProfile.AuthStatus;
import com.pelmeren.aimp.rc.profile.ConnectionProfile.ConnectionStatus;
import com.pelmeren.aimp.rc.util.BackgroundTask;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.auth.AuthenticationException;

public class ProfileScanner2 {
    public static final String TAG = "g";
    protected ScanListener listener;
    /**
     * Saved profiles. Worker threads read this list through buildChecks and containsProfile, so it
     * is shared with a running scan.
     */
    private List<ConnectionProfile> profiles = new ArrayList();
    /**
     * New hosts found by the current scan. startScan clears it, publishResult appends to it, and
     * getResults hands out this same list object.
     */
    private List<ConnectionProfile> results = new ArrayList();
    protected ScanTask scanTask;
    private CheckTask checkTask;
    private ProfileSource profileSource;

    /**
     * Refills the existing list instead of replacing it, so a list obtained earlier from
     * getProfiles sees the new contents.
     */
    public void setProfiles(List<ConnectionProfile> profiles) {
        this.profiles.clear();
        for (ConnectionProfile profile : profiles) {
            addProfile(profile);
        }
    }

    public void setResults(List<ConnectionProfile> results) {
        this.results.clear();
        this.results.addAll(results);
    }

    public void addProfile(ConnectionProfile profile) {
        profiles.add(profile);
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * True only in the RUNNING state, so a task that is still pending or already finished is not
     * cancelled by startScan.
     */
    public boolean isScanning() {
        return scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public List<ConnectionProfile> getResults() {
        return results;
    }

    public List<ConnectionProfile> getProfiles() {
        return profiles;
    }

    /**
     * A running scan is force-stopped first, so its cancellation sends no onScanFinished and the
     * listener sees only the new scan starting. A null source returns early and leaves all state
     * untouched.
     */
    public void startScan(ProfileSource source) {
        if (source == null) {
            return;
        }
        if (isScanning()) {
            cancelScan(true);
        }
        // Clearing before the new task starts means containsResult removes duplicates only within
        // this scan.
        results.clear();
        this.profileSource = source;
        startScanTask();
    }

    protected void startScanTask() {
        scanTask = (ScanTask) new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reuses the last source, so it does nothing if startScan never received a non-null one.
     */
    public void restartScan() {
        startScan(profileSource);
    }

    public boolean containsProfile(String ip, int port) {
        return anyMatch(profiles, ip, port);
    }

    public boolean containsResult(String ip, int port) {
        return anyMatch(results, ip, port);
    }

    /**
     * Linear search using ConnectionProfile.matches; an empty list gives false.
     */
    private boolean anyMatch(List<ConnectionProfile> profiles, String ip, int port) {
        boolean ret = false;
        for (ConnectionProfile profile : profiles) {
            if (profile.matches(ip, port)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * An earlier CheckTask is not cancelled here, and only the latest one is held, so
     * isCheckRunning and cancelScan see only that one.
     */
    public void startCheck(ConnectionProfile profile) {
        checkTask = (CheckTask) new CheckTask(profile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isCheckRunning() {
        return checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * With force true, the stopped flag suppresses the scan's onScanFinished. With force false,
     * onCancelled still reports onScanFinished(true). A running CheckTask is cancelled either way
     * and still reports finished.
     */
    public void cancelScan(boolean force) {
        if (isCheckRunning()) {
            checkTask.cancel(true);
        }
        if (isScanning()) {
            if (force) {
                scanTask.stopScan(true);
            } else {
                scanTask.cancelTask(true);
            }
        }
    }

    /**
     * Runs one ProfileCheck with hostLookup true, so the profile keeps its name and is reported
     * through onProfileUpdated. onPreExecute and notifyFinished give the listener the same
     * start/finish pair as a full scan.
     */
    protected class CheckTask extends AsyncTask<Void, Object, ConnectionProfile> {
        private ConnectionProfile profile;

        public CheckTask(ConnectionProfile profile) {
            this.profile = profile;
        }

        protected ConnectionProfile checkProfile(Void... params) {
            ProfileCheck check = new ProfileCheck(profile, true);
            check.run();
            return check.getProfile();
        }

        @Override
        protected void onPostExecute(ConnectionProfile connectionProfile) {
            onProfileChecked(connectionProfile);
        }

        protected void onProfileChecked(ConnectionProfile profile) {
            super.onPostExecute(profile);
            if (listener != null) {
                listener.onProfileUpdated(profile);
            }
            // After a normal completion isCancelled is false, so the listener gets
            // onScanFinished(false).
            notifyFinished(this, listener);
        }

        @Override
        protected void onCancelled(ConnectionProfile connectionProfile) {
            onProfileCancelled(connectionProfile);
        }

        protected void onProfileCancelled(ConnectionProfile connectionProfile) {
            notifyFinished(this, listener);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (ProfileScanner2.this.listener != null) {
                ProfileScanner2.this.listener.onScanStarted();
            }
        }

        @Override
        protected ConnectionProfile doInBackground(Void... params) {
            return checkProfile(params);
        }
    }

    /**
     * The two-phase scan. Its stopped flag decides whether a cancellation is reported, and
     * pendingChecks holds the source candidates between nextCheck calls.
     */
    protected class ScanTask extends BackgroundTask<ProfileCheck> {
        // When set, cancelling does not report the scan as finished
        private boolean stopped;
        /**
         * Built lazily by the first nextCheck call and set back to null once drained, so a later
         * scan rebuilds it from the source.
         */
        private Queue<ProfileCheck> pendingChecks;

        @Override
        protected void runInBackground() {
            // Saved profiles, then the source candidates, are probed up to 20 at a time.
            ExecutorService executor = Executors.newFixedThreadPool(20, new NamedThreadFactory("Profiles Scanner"));
            final CompletionService<ProfileCheck> completionService = new ExecutorCompletionService<ProfileCheck>(executor);
            try {
                List<ProfileCheck> checks = buildChecks();
                List<Future<ProfileCheck>> futures = new ArrayList<Future<ProfileCheck>>();
                for (ProfileCheck check : checks) {
                    // The check itself is the future's result, so takeCheck reads the reachable
                    // and hostLookup flags straight off the finished object.
                    final Future<ProfileCheck> future = completionService.submit(check, check);
                    futures.add(future);
                }
                // Every saved-profile check is collected before any source candidate is submitted,
                // unless the task is cancelled first.
                waitForChecks(completionService, futures.size());
                // Then check the candidates from the source
                ProfileCheck nextCheck;
                int submitted = 0;
                while ((nextCheck = nextCheck()) != null) {
                    completionService.submit(nextCheck, nextCheck);
                    submitted++;
                    // Publishes the checks already done while more candidates come in
                    for (Future<ProfileCheck> done; (done = completionService.poll()) != null; submitted--) {
                        takeCheck(done);
                    }
                }
                waitForChecks(completionService, submitted);
            } catch (InterruptedException ignored) {
            } finally {
                // Cancelling with interrupt makes take() throw, which is swallowed above;
                // shutdownNow then interrupts any probes still in flight.
                executor.shutdownNow();
            }
        }

        /**
         * Blocks on each of up to size completions and stops early once the task is cancelled,
         * leaving the rest to shutdownNow.
         */
        private void waitForChecks(CompletionService<ProfileCheck> completionService, int size) throws InterruptedException {
            for (int i = 0; i < size && !isCancelled(); i++) {
                takeCheck(completionService);
            }
        }

        private void takeCheck(CompletionService<ProfileCheck> completionService) throws InterruptedException {
            takeCheck(completionService.take());
        }

        /**
         * The future is already complete, so get() does not block. Saved profiles are published
         * even when unreachable, so their OFFLINE status reaches the listener.
         */
        private void takeCheck(Future<ProfileCheck> done) throws InterruptedException {
            try {
                ProfileCheck result = done.get();
                if (result.isReachable() || result.isHostLookup()) {
                    publishProgress(result);
                }
            } catch (ExecutionException ignored) {
                // A check that throws is skipped.
            }
        }

        /**
         * One hostLookup check per saved profile. It stops adding checks once the task is
         * cancelled, which can leave the list short.
         */
        private List<ProfileCheck> buildChecks() {
            List<ProfileCheck> checks = new ArrayList<ProfileCheck>();
            for (int i = 0; i < profiles.size() && !isCancelled(); i++) {
                ConnectionProfile profile = profiles.get(i);
                checks.add(new ProfileCheck(profile, true));
            }
            return checks;
        }

        /**
         * On the first call, queues candidates for source indices 1 up to getCount()-1, using the
         * name as both the name and the address. Candidates already saved are skipped. Each call
         * then hands out one queued check.
         */
        protected ProfileCheck nextCheck() {
            if (pendingChecks == null) {
                pendingChecks = new LinkedList<ProfileCheck>();
                for (int i = 1; i < profileSource.getCount() && !isCancelled(); i++) {
                    String name = profileSource.getName(i);
                    int port = profileSource.getPort(i);
                    ConnectionProfile profile = new ConnectionProfile(name, port, name);
                    if (!containsProfile(profile.getIp(), profile.getPort())) {
                        ProfileCheck check = new ProfileCheck(profile, false);
                        pendingChecks.add(check);

                    }
                }
            }
            ProfileCheck check = pendingChecks.poll();
            if (check == null) {
                pendingChecks = null;
            }
            return check;
        }

        /**
         * stopped is set before cancelling so onCancelled already sees it and skips
         * notifyFinished.
         */
        public void stopScan(boolean interrupt) {
            stopped = true;
            cancelTask(interrupt);
        }

        public void cancelTask(boolean interrupt) {
            cancel(interrupt);
        }

        /**
         * takeCheck publishes one check per call, so publishResult only needs values[0].
         */
        @Override
        protected void onProgressUpdate(ProfileCheck[] values) {
            publishResult(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onScanStarted();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onFinished(aVoid);
        }

        /**
         * Reports onScanFinished with the task's cancelled flag, which is false on this path.
         */
        protected void onFinished(Void v) {
            super.onPostExecute(v);
            notifyFinished(this, listener);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            onCancelledFinish(aVoid);
        }

        /**
         * Cancellation is reported as onScanFinished(true) unless stopScan set stopped.
         */
        protected void onCancelledFinish(Void aVoid) {
            if (!stopped) {
                notifyFinished(this, listener);
            }
        }

        /**
         * Runs through onProgressUpdate, so results is only appended here.
         */
        protected void publishResult(ProfileCheck... result) {
            ProfileCheck check = result[0];
            ConnectionProfile profile = check.getProfile();
            if (listener != null) {
                // Saved profiles are reported as updates. Only new hosts go into results as found,
                // once each: the discovery and the source can both find one host.
                if (check.isHostLookup()) {
                    listener.onProfileUpdated(profile);
                } else if (!containsResult(profile.getIp(), profile.getPort())) {
                    results.add(profile);
                    listener.onProfileFound(profile);
                }
            }
        }
    }

    /**
     * Passes the task's cancelled flag through; a null listener means nothing is sent.
     */
    private static void notifyFinished(AsyncTask task, ScanListener listener) {
        if (listener != null) {
            listener.onScanFinished(task.isCancelled());
        }
    }

    /**
     * Probes the port with a 3000 ms timeout, then fetches version info with a 5000 ms timeout. It
     * writes its findings into the given ConnectionProfile, which is the same object the listener
     * later receives.
     */
    protected class ProfileCheck implements Runnable {
        private ConnectionProfile profile;
        private boolean hostLookup;
        private boolean reachable;

        public ProfileCheck(ConnectionProfile profile, boolean hostLookup) {
            this.profile = profile;
            this.hostLookup = hostLookup;
        }

        public boolean isReachable() {
            return reachable;
        }

        @Override
        public void run() {
            String ip = profile.getIp();
            int port = profile.getPort();
            // Resets status first, so a closed port leaves the profile OFFLINE with no server info
            // and reachable false. Auth status is left as it was.
            profile.setConnectionStatus(ConnectionStatus.OFFLINE);
            profile.setServerInfo(null);
            if (!isPortOpen(ip, port)) {
                return;
            }
            // Only source candidates are renamed: a reverse lookup replaces both name and address
            // with the host name. If the lookup fails, the raw address is kept.
            if (!hostLookup) {
                try {
                    final String name = NetUtils.resolveHostName(ip);
                    profile.setName(name);
                    profile.setIp(name);
                    // Skip if a saved profile already uses the resolved name
                    if (containsProfile(name, port)) {
                        return;
                    }
                } catch (UnknownHostException ignored) {
                }
            }
            reachable = true;
            ConnectionStatus connectionStatus = ConnectionStatus.ONLINE;
            AuthStatus authStatus = AuthStatus.UNKNOWN;
            VersionInfo versionInfo = null;
            // reachable is already true here. Missing credentials mark auth as needed, and a 401
            // as failed when credentials were sent. Any other failure turns the profile offline
            // and unpublished. The finally block writes all three fields on every path.
            try {
                versionInfo = AimpRemoteController.fetchVersion(profile, 5000);
                // On success, the auth status is chosen by profile.isActive().
                authStatus = profile.isActive() ?  AuthStatus.AUTH_OK : AuthStatus.AUTH_DISABLED;
            } catch (JsonRuntimeException e) {
                // A JSON failure is mapped to AUTH_NEEDED while the profile stays ONLINE and
                // reachable.
                authStatus = AuthStatus.AUTH_NEEDED;
            } catch (AuthenticationException e) {
                authStatus = TextUtils.isEmpty(profile.getUsername()) || TextUtils.isEmpty(profile.getPassword())
                        ? AuthStatus.AUTH_NEEDED : AuthStatus.AUTH_FAILED;
            } catch (Exception e) {
                reachable = false;
                connectionStatus = ConnectionStatus.OFFLINE;
            } finally {
                profile.setConnectionStatus(connectionStatus);
                profile.setAuthStatus(authStatus);
                profile.setServerInfo(versionInfo);
            }
        }

        private boolean isPortOpen(String ip, int port) {
            return NetUtils.isReachable(ip, port, 3000);
        }

        public ConnectionProfile getProfile() {
            return profile;
        }

        public boolean isHostLookup() {
            return hostLookup;
        }
    }

    /**
     * Callbacks come from the tasks' onPreExecute, onPostExecute, onCancelled and onProgressUpdate
     * methods.
     */
    public interface ScanListener {
        void onScanStarted();

        void onScanFinished(boolean cancelled);

        void onProfileUpdated(ConnectionProfile profile);

        void onProfileFound(ConnectionProfile profile);
    }

    /**
     * Indexed candidates. nextCheck reads the name and then the port for each index below
     * getCount().
     */
    public interface ProfileSource {
        String getName(int i);

        int getPort(int i);

        int getCount();
    }
}
