/*
 * Lists saved remote-control profiles from ProfilesDatabase, followed by hosts found by probing
 * the Wi-Fi subnet for TCP port 3333, and lets the user edit, add, delete or pick them.
 * MixedAdapter shows cursor rows first and scan results from mHostsList after them, so each click
 * or deletion maps a list position either to a 1-based profile id or to an index in mHostsList.
 * IpScanner gets the subnet through WiFiIpGetter, probes addresses 1 to 254 with
 * SingleAddressGetter tasks on ten threads, and passes found hosts to the UI thread through a
 * concurrent queue. When started for a result, a click returns the chosen IP and port. Otherwise
 * it opens ProfileEditorDialog, whose confirmation reaches onClick, which reloads the cursor and
 * writes the profiles to the app preferences.
 */
package com.pelmeren.aimp.rc.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.prefs.ProfileEditorDialog;
import com.pelmeren.aimp.rc.prefs.ProfilesDatabase;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jcifs.netbios.NbtAddress;

public class ProfilesActivity extends ListActivity implements ProfileEditorDialog.EditorConfirmationListener {

    private static final String TAG = "ProfilesActivity";

    /**
     * First three octets of the Wi-Fi address with a trailing dot, set by WiFiIpGetter and joined
     * with a last byte to form probe addresses.
     */
    private String mSubnet;
    /**
     * Volatile because the scan task sets and clears it on a pool thread, while the refresh menu
     * item clears it on the UI thread to stop the scan.
     */
    private volatile boolean isScanning;
    private MenuItem mScanItem;
    private TextView mScanTextView;
    private ProgressBar mScanProgressBar;
    /**
     * Found hosts shown after the saved profiles; created by the MixedAdapter constructor and
     * changed only on the UI thread.
     */
    private ArrayList<ListItem> mHostsList;
    private ProfilesDatabase mProfilesDatabase;
    private MixedAdapter mMixedAdapter;
    private ListView mProfilesList;
    private ProfileEditorDialog mEditorFragment;
    private IpScanner mWorker;


    /**
     * True when the last clicked row was a found host rather than a saved profile; onClick reads
     * it to drop that host after it is saved.
     */
    private boolean isLastClickedNew = false;


    /**
     * Drives the multi-select delete mode, which is set up only when the activity was not started
     * for a result.
     */
    private AbsListView.MultiChoiceModeListener mActionModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Nothing to do here
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Creating context menu
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_profiles, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu built in onCreateActionMode needs no
            // update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()){
                case R.id.del_profile:
                    SparseBooleanArray checked = mProfilesList.getCheckedItemPositions();
                    // Every checked row is deleted before reAssignIds runs, so during the loop the
                    // ids still match list positions plus one.
                    int itemsCount = mProfilesList.getCount();

                    // Looping through all selected items
                    for(int i = 0; i < itemsCount; ++i)
                        if (checked.get(i))
                            // Profile ids are 1-based list positions
                            mProfilesDatabase.removeProfile(i+1);

                    // After removing we have to reassign previously used IDs
                    mProfilesDatabase.reAssignIds();
                    mProfilesDatabase.CheckDefaults(-1, false);

                    // The cursor is reloaded so the list shows the renumbered profiles, and the
                    // preferences are rewritten to match the database.
                    refreshList();
                    writePreferences();
                    // Finishing the mode clears the selection and closes the contextual bar.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nothing to do here
        }
    };

    /**
     * Called by ProfileEditorDialog after a confirm; the list's cursor is replaced with a fresh
     * query so it shows the saved change.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog has already written its changes to the database
        Cursor mCursor = mProfilesDatabase.RequestAllDbData();

        // A found host that was just saved as a profile is no longer needed in the found hosts list
        if (isLastClickedNew){
            // Saving added one row, so the old profile count is the new count minus one. Example:
            // 3 profiles and a click on position 4 give a new count of 4, posInSecond 3 and
            // posInFirst 1, the second found host.
            int posInSecond = mCursor.getCount() - 1;
            int posInFirst = mLastClickedIndex - posInSecond;
            mHostsList.remove(posInFirst);
            mLastClickedIndex = -1;
        }

        // changeCursor closes the cursor it replaces, so the old query is not leaked.
        mMixedAdapter.mCursorAdapter.changeCursor(mCursor);
        mMixedAdapter.notifyDataSetChanged();

        writePreferences();
    }
    /**
     * Posted by IpScanner.onPostExecute to hide the scan status after a delay, and removed when a
     * new scan starts.
     */
    private Handler mHandler = new Handler();
    private Runnable mHideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            setGroupVisible(false);
        }
    };


    /**
     * List position of the last clicked row while editing, used by onClick to find the found host
     * that was just saved; -1 once handled.
     */
    private int mLastClickedIndex = -1;

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {

        // Positions below the profile count are saved profiles with id position+1. Higher
        // positions are found hosts, indexed from the end of the profiles.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            isLastClickedNew = false;

            String selectedIP = null;
            int selectedPort = 0;
            String potentialName = null;
            Cursor readProfile = null;

            try{
                // The cursor is used only for its row count and is closed in the finally block
                // even if a read throws.
                readProfile = mProfilesDatabase.RequestAllDbData();

                if (position < readProfile.getCount()){
                    // Profile fields are read from the database by 1-based id rather than from the
                    // cursor.
                    selectedIP = mProfilesDatabase.readStringField("ip", position+1);
                    selectedPort = mProfilesDatabase.readIntField("port", position+1);
                } else {
                    isLastClickedNew = true;
                    int posInSecond = position - readProfile.getCount();

                    selectedIP = mHostsList.get(posInSecond).HostIp;
                    // Found hosts always use the port the scanner probed.
                    selectedPort = 3333;

                    // Found hosts are named after their NetBIOS host name
                    potentialName = mHostsList.get(posInSecond).HostName;
                }

            } finally {
                if (readProfile != null)
                    readProfile.close();
            }

            // Return the selection to the caller, or open the editor
            if (isStartedForResult()){
                // The caller gets the address and port through these extras and the activity
                // closes.
                Intent i = new Intent();
                i.putExtra("selected_ip", selectedIP);
                i.putExtra("selected_port", selectedPort);
                setResult(RESULT_OK, i);
                finish();
            } else {
                if (isLastClickedNew){
                    mEditorFragment = new ProfileEditorDialog.Builder().setDialogTitle(getString(R.string.profiles_add)).setAutoAdding(true).
                            setItemIp(selectedIP).setItemName(potentialName).build();
                    mEditorFragment.show(getFragmentManager(),null);
                } else {
                    showEditorDialog(getString(R.string.profiles_edit), true, position+1);
                }
                // Recorded after the dialog is shown; onClick uses it when the dialog is
                // confirmed.
                mLastClickedIndex = position;
            }

        }

    };





    /**
     * Copies the current profiles into the application's shared preferences; called after every
     * change to the database.
     */
    private void writePreferences(){
        AimpRc appContext = ((AimpRc) getApplication());
        mProfilesDatabase.setProfilePrefs(appContext.getPreferences());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profiles);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);

        mScanTextView = (TextView) findViewById(R.id.profiles_scan_status);
        mScanProgressBar = (ProgressBar) findViewById(R.id.profiles_scan_progressbar);

        mProfilesDatabase = ProfilesDatabase.getInstance(this);
        mMixedAdapter = new MixedAdapter();
        setListAdapter(mMixedAdapter);

        mProfilesList = getListView();
        mProfilesList.setOnItemClickListener(mListItemClickListener);

        // The contextual delete mode is enabled only when browsing, not when a caller is picking a
        // profile.
        if (!isStartedForResult()){
            mProfilesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mProfilesList.setMultiChoiceModeListener(mActionModeListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu in pick mode, so add and scan are unavailable
        // there.
        if (isStartedForResult()){
            return false;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_profiles, menu);

        // refresh menu item
        mScanItem = menu.findItem(R.id.menu_refresh_profiles);
        // Keep the menu item state in sync with a running scan
        if (isScanning)
            mScanItem.setIcon(R.drawable.stop);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_add_profiles:
                isLastClickedNew = false;
                showEditorDialog(getString(R.string.profiles_add), false, -1);
                break;
            case R.id.menu_refresh_profiles:
                // The same item starts a scan or stops a running one; clearing isScanning makes
                // both loops in doInBackground stop early.
                if (!isScanning)
                    startScan();
                else
                    isScanning = false;
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt the running task, but it stops onPostExecute from
        // touching views after destruction.
        if (mWorker != null)
            mWorker.cancel(false);
        mProfilesDatabase.close();
        // The adapter's cursor is closed here because no later changeCursor call will replace it.
        mMixedAdapter.mCursorAdapter.getCursor().close();
        super.onDestroy();
    }

    /**
     * Each time the screen becomes visible, the title is refreshed and an empty profile list
     * starts a scan.
     */
    @Override
    protected void onStart() {
        // Rewrite ActionBar title with current IP address
        if (Utils.isWiFiEnabled(getApplicationContext()))
            new WiFiIpGetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            getActionBar().setTitle(R.string.profiles_profiles);

        // Start looking for hosts if no profiles were saved
        Cursor cursor = null;
        try{
            cursor = mProfilesDatabase.RequestAllDbData();
            // With no saved profiles a scan starts at once; otherwise the scan status views stay
            // hidden.
            if (cursor.getCount() == 0)
                startScan();
            else
                setGroupVisible(false);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        super.onStart();
    }

    /**
     * getCallingActivity is non-null only when the activity was started with
     * startActivityForResult.
     */
    private boolean isStartedForResult(){
        return getCallingActivity() != null;
    }

    /**
     * Replacing the cursor closes the old one and picks up rows added, removed or renumbered in
     * the database.
     */
    private void refreshList() {
        mMixedAdapter.mCursorAdapter.changeCursor(mProfilesDatabase.RequestAllDbData());
        mMixedAdapter.notifyDataSetChanged();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden status views take no layout space.
     */
    private void setGroupVisible(boolean isVisible) {
        int visiblity = isVisible ? View.VISIBLE : View.GONE;
        mScanTextView.setVisibility(visiblity);
        mScanProgressBar.setVisibility(visiblity);
    }

    private void showEditorDialog(String Title, boolean isEditing, int Position) {
        mEditorFragment = new ProfileEditorDialog.Builder().setDialogTitle(Title).setEditing(isEditing).setPosition(Position).build();
        mEditorFragment.show(getFragmentManager(),null);
    }

    /**
     * Without Wi-Fi there is no subnet to probe, so only a toast is shown.
     */
    private void startScan() {
        if (!Utils.isWiFiEnabled(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.profiles_no_wifi), Toast.LENGTH_SHORT).show();
            setGroupVisible(false);
        } else {
            // A new task starts only when no scan is flagged and any previous task has finished,
            // because an AsyncTask instance can run only once.
            if (!isScanning && (mWorker == null || mWorker.getStatus() == AsyncTask.Status.FINISHED)) {
                mWorker = new IpScanner();
                mWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.profiles_already_scanning), Toast.LENGTH_SHORT).show();
        }
    }


/*               ~ START OF ADAPTERS, ITEMS, TASKES AND TASK HELPERS ~                     */

    // A host found by the subnet scan
    private class ListItem {
        /**
         * NetBIOS host name and dotted address of a host that answered on the scan port.
         */
        public String HostName, HostIp;

        public ListItem(String hostName, String hostIp) {
            HostName = hostName;
            HostIp = hostIp;
        }
    }

    /**
     * Scans the current subnet for hosts with the remote control port open.
     */
    private class IpScanner extends AsyncTask<Void, Integer, Void> {
        /**
         * Seconds the final scan result stays visible before mHideInfoRunnable hides it.
         */
        static final int SCAN_INFO_FADE_DELAY_SEC = 3;
        /**
         * The submit loop runs i from 1 to 254, skipping .0 and .255, while the progress bar
         * maximum is set to 255.
         */
        static final int HOSTS_NUM = 255;
        private static final int THREADS_COUNT = 10;

        private ListItem mTempItem;
        /**
         * Hand-off from the background thread to onProgressUpdate on the UI thread, so mHostsList
         * itself is never touched off the UI thread.
         */
        private final ConcurrentLinkedQueue<ListItem> mFoundItems = new ConcurrentLinkedQueue<>();

        @Override
        protected Void doInBackground(Void... nothing) {
            // Set here on the pool thread, so startScan also checks the task status to block a
            // second start before this line runs.
            isScanning = true;
            // Read the subnet here so the probes never depend on the title task having run first.
            new WiFiIpGetter().doInBackground();
            // Ten threads run the probes; each blocks for at most the 100 ms connect timeout, so
            // 254 probes take about 26 rounds when no host answers.
            ExecutorService mExecutorService = Executors.newFixedThreadPool(THREADS_COUNT);

            List<Future<Integer>> futuresList = new ArrayList<>();

            // Look for available servers
            for (int i = 1; (i < HOSTS_NUM) && isScanning; i++) {
                // Each task tries one address, e.g. mSubnet "192.168.1." with i 7 probes
                // 192.168.1.7.
                Callable<Integer> worker = new SingleAddressGetter(mSubnet, i);
                Future<Integer> submit = mExecutorService.submit(worker);
                futuresList.add(submit);
            }
            // Prints how many probes were submitted, 254 unless the scan was stopped while
            // submitting.
            System.out.println(futuresList.size());

            int j = 0;
            // Futures are awaited in submission order, so results are handled in ascending address
            // order whatever order the probes finish in.
            for (Future<Integer> future : futuresList) {
                if (!isScanning)
                    break;
                try {
                    // Blocks until this probe finishes; the result is the last address byte, or -1
                    // if the connect failed.
                    Integer x = future.get();

                    // Hosts already saved as profiles are not offered again; new ones get a
                    // NetBIOS lookup, which may throw if the host does not answer it.
                    if ((x != -1) && !ProfilesDatabase.getInstance(getApplicationContext()).isItemKnown(mSubnet + x)){
                        // Resolve the NetBIOS name of a host that is not saved yet
                        NbtAddress mAddress = NbtAddress.getByName(mSubnet + x);
                        mFoundItems.add(new ListItem(mAddress.getHostName(), mAddress.getHostAddress()));
                    }

                    // j counts handled results from 0; x tells onProgressUpdate whether a host was
                    // found.
                    publishProgress(j++, x);
                } catch (Exception e) {
                    // A failed NetBIOS lookup or future lands here and skips publishProgress for
                    // that address, so j does not advance.
                    e.printStackTrace();
                }
            }
            // Stops queued probes and interrupts running ones, which matters when the scan was
            // stopped before all futures were read.
            mExecutorService.shutdownNow();

            // Cleared so the menu toggle and startScan treat the scan as over.
            isScanning = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The menu may not exist yet, so the icon is reset only when the item was found.
            if (mScanItem != null)
                mScanItem.setIcon(R.drawable.menu_refresh);

            // The status shows how many new hosts were added, or a nothing-found message.
            if (mHostsList.size() != 0)
                mScanTextView.setText(String.format(getString(R.string.profiles_found), mHostsList.size()));
            else
                mScanTextView.setText(R.string.profiles_nothing_found);

            // The status is hidden 3 s later (1000 × 3 ms) unless a new scan removes the callback
            // first.
            mMixedAdapter.notifyDataSetChanged();
            // Hide the scan info after a delay
            mHandler.postDelayed(mHideInfoRunnable, 1000 * SCAN_INFO_FADE_DELAY_SEC);

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // During task execution we have to change menu item's image immediately
            if (mScanItem != null)
                mScanItem.setIcon(R.drawable.stop);
            // Cancels a hide still pending from an earlier scan so it cannot hide this scan's
            // status.
            mHandler.removeCallbacks(mHideInfoRunnable);
            mScanTextView.setText(R.string.profiles_scanning);
            // Progress runs from 0 toward HOSTS_NUM as results are read.
            mScanProgressBar.setMax(HOSTS_NUM);
            mScanProgressBar.setProgress(0);

            setGroupVisible(true);

            // Results of the previous scan are dropped before new ones arrive.
            mHostsList.clear();
            mMixedAdapter.notifyDataSetChanged();

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the progress, values[1] the last address byte or -1
            mScanProgressBar.setProgress(values[0]);

            // A positive result is matched by polling one queued host; a saved host queues
            // nothing, so the poll can return null and no row is added.
            mTempItem = (values[1] != -1) ? mFoundItems.poll() : null;
            if ((values[1] != -1) && mTempItem != null){
                mHostsList.add(mTempItem);
                mMixedAdapter.notifyDataSetChanged();
            }
        }
    }

    // Binds profile cursor columns to the row views
    private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Always returns true, so this binder alone sets every mapped view and the adapter's
         * default binding never runs.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (view.getId()){
                case R.id.profile_name:
                    TextView profName = (TextView) view;
                    profName.setText(cursor.getString(columnIndex));
                    break;
                case R.id.profile_ip:
                    TextView profIp = (TextView) view;
                    profIp.setText(cursor.getString(columnIndex));
                    break;
                case R.id.profile_port:
                    TextView profPort = (TextView) view;
                    profPort.setText(String.valueOf(cursor.getInt(columnIndex)));
                    break;
                case R.id.def_image:
                    ImageView profType = (ImageView) view;
                    // Only the row with isdef equal to 1 shows the marker; INVISIBLE keeps the row
                    // layout the same for all rows.
                    profType.setVisibility((cursor.getInt(columnIndex) == 1) ? View.VISIBLE : View.INVISIBLE);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Combines the profile cursor and mHostsList into one list, with cursor rows first; positions
     * at or above the cursor count index mHostsList.
     */
    class MixedAdapter extends BaseAdapter implements ListAdapter {
        private static final int TYPE_KNOWN = 0;
        private static final int TYPE_NEW = 1;

        private SimpleCursorAdapter mCursorAdapter;

        public MixedAdapter() {
            // Creates the activity's found-host list, so the adapter must be built before any code
            // uses mHostsList.
            mHostsList = new ArrayList<>();
            mCursorAdapter =
                    new SimpleCursorAdapter(ProfilesActivity.this, R.layout.list_item_profile,
                            mProfilesDatabase.RequestAllDbData(), new String[]{
                            "name", "ip", "port", "isdef"},
                            new int[]{R.id.profile_name, R.id.profile_ip, R.id.profile_port, R.id.def_image}, 0);
            mCursorAdapter.setViewBinder(new MyViewBinder());
        }

        @Override
        public int getCount() {
            // Example: 3 profiles and 2 found hosts give 5 rows, with hosts at positions 3 and 4.
            return mCursorAdapter.getCount() + mHostsList.size();
        }

        @Override
        public Object getItem(int i) {
            // Negative positions are rejected; positions past the end fail in ArrayList.get.
            if (i < 0)
                throw new IllegalArgumentException();

            if (i < mCursorAdapter.getCount())
                return mCursorAdapter.getItem(i);
            else
                return mHostsList.get(i - mCursorAdapter.getCount());
        }

        @Override
        public long getItemId(int i) {
            // The position is the id, so ids change when rows are added or removed.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep recycled rows within their own kind, so the background and
            // hidden marker set at inflation stay correct.
            return (position < mCursorAdapter.getCount()) ? TYPE_KNOWN : TYPE_NEW;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }


        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // Rows are inflated here for both kinds, so found-host rows share the profile row
            // layout.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_profile, parent, false);

                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.profile_name);
                holder.ip = (TextView) convertView.findViewById(R.id.profile_ip);
                holder.port = (TextView) convertView.findViewById(R.id.profile_port);
                holder.isDefImage = (ImageView) convertView.findViewById(R.id.def_image);
                // Hidden by default; the cursor binder shows it for the default profile
                holder.isDefImage.setVisibility(View.INVISIBLE);

                // The background is set only at inflation; this is correct because recycling never
                // crosses view types.
                switch (getItemViewType(position)) {
                    case TYPE_KNOWN:
                        convertView.setBackgroundResource(R.drawable.theme_list_selector);
                        break;
                    case TYPE_NEW:
                        convertView.setBackgroundColor(0x33FFFFFF);
                        break;
                }

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // For profiles, the cursor adapter fills the view passed to it or inflates one if it
            // was null.
            if (getItemViewType(position) == TYPE_KNOWN) {
                // Saved profiles are bound by the cursor adapter
                convertView = mCursorAdapter.getView(position, convertView, parent);
            } else {
                // Found hosts follow the saved profiles in the list
                int posInSecond = position - mCursorAdapter.getCount();
                // Found-host rows show the default port 3333, the same port the scanner probed.
                holder.name.setText(mHostsList.get(posInSecond).HostName);
                holder.ip.setText(mHostsList.get(posInSecond).HostIp);
                holder.port.setText(String.valueOf(3333));
            }

            return convertView;
        }

        /**
         * Caches the row's child views in its tag so recycled rows skip findViewById.
         */
        private class Holder {
            TextView name, ip, port;
            ImageView isDefImage;
        }
    }


/*               ~ END OF ADAPTERS, ITEMS, TASKES AND TASK HELPERS ~                  */

    public static class SingleAddressGetter implements Callable<Integer> {
        /**
         * Connect timeout for one probe; a host that accepts within it counts as found.
         */
        static final int SCAN_TIMEOUT_MILISEC = 100;
        private static final int port = 3333;
        private int mLastBit;
        private String mIp;

        public SingleAddressGetter(String base, int last_bit) {
            mLastBit = last_bit;
            mIp = base + last_bit;
        }

        @Override
        public Integer call() throws Exception {
            // Returns the last address byte if the port is open, -1 otherwise
            Socket mySocket = new Socket();
            try {
                SocketAddress mSocketAddress = new InetSocketAddress(mIp, port);
                // Only an accepted TCP connection counts; no data is exchanged.
                mySocket.connect(mSocketAddress, SCAN_TIMEOUT_MILISEC);
                return mLastBit;
            } catch (Exception e) {
                // Any failure, such as a refusal, a timeout or a bad address, reports -1.
                return -1;
            } finally {
                try {
                    // The socket is closed on both paths; a close error is ignored so the result
                    // already chosen is kept.
                    mySocket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads the device's Wi-Fi IPv4 address. As a task it sets the action bar title, and IpScanner
     * calls doInBackground directly only to fill mSubnet.
     */
    private class WiFiIpGetter extends AsyncTask<Void, Void, String> {

        @SuppressLint("DefaultLocale")
        @Override
        protected String doInBackground(Void... voids) {
            WifiManager wifiManager = (WifiManager) ProfilesActivity.this.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo stores the address with the first octet in the lowest byte.
            int ip = wifiInfo.getIpAddress();

            // Example: ip 0x0701A8C0 gives 192, 168 and 1, so mSubnet becomes "192.168.1.".
            // Masking with 0xff removes sign extension from the shift.
            mSubnet = String.format("%d.%d.%d.", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));

            return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is shown in the title after "IP: ".
            if (result != null)
                getActionBar().setTitle("IP: " + result);

            super.onPostExecute(result);
        }
    }
}
