/*
 * Shows a file chooser as an alert dialog whose list is backed by a FileChooserCore that takes
 * this fragment as its host. The fragment also registers as the core's selection listener. A click
 * on a selectable row passes the item to the core, and onFileSelected forwards a chosen file to
 * the outside listener. Back presses load the parent folder. The current folder's path survives
 * recreation through the saved bundle and is reloaded in onCreate. A destroy with no selection,
 * outside a configuration change, is reported as onNothingSelected.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.interfaces.onBackPressedListener;

import java.io.File;

public class FileChooserDialogFragment extends BasicDialogFragment
        implements FileChooser, FileChooserCore.OnChooserFileSelectedListener, onBackPressedListener {

    /**
     * Set only in onFileSelected; onDestroy reads it to decide whether to report that nothing was
     * chosen.
     */
    private boolean mFileSelected;

    public interface onFileSelectedListener {
        void onFileSelected(FileChooserDialogFragment dialog, File file);
        void onNothingSelected();
    }

    private static final String EXTRA_CURRENT_PATH = "current_path";

    /**
     * Built at field initialization with this fragment as host, so it already exists when onCreate
     * restores a folder into it.
     */
    private FileChooserCore mChooserCore = new FileChooserCore(this);
    private ChooserListAdapter mListAdapter;
    private onFileSelectedListener mOnSelectedListener;
    private ListView mListView;

    public void setOnFileSelectedListener(onFileSelectedListener listener) {
        mOnSelectedListener = listener;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After recreation, the saved folder is reloaded before the listener is added and before
        // the dialog is built, so the new adapter starts from that folder.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CURRENT_PATH)) {
            File file = new File(savedInstanceState.getString(EXTRA_CURRENT_PATH));
            mChooserCore.loadFolder(file.getAbsolutePath());
            setCurrentFolderName(file.getName());
        }
        mChooserCore.addListener(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mListAdapter = new ChooserListAdapter(mChooserCore.getLastFiles(),
                getActivity().getLayoutInflater(), getContext());

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setAdapter(mListAdapter, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(R.string.track_picker_title)
                .create();

        // Stored so getListView can return it to the core; it stays null until the dialog has been
        // created.
        mListView = dialog.getListView();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) mListAdapter.getItem(position);
                // Clicks on unselectable rows, the ones drawn in the inactive color, are ignored.
                if (item.isSelectable())
                    mChooserCore.onItemClicked(item);
            }
        });

        return dialog;
    }

    @Override
    public void onFileCreated(File file, String newName) {

    }

    @Override
    public void onDestroy() {
        // A rotation destroys and recreates the fragment, so isChangingConfigurations keeps that
        // from being reported as a cancel.
        if (!mFileSelected && mOnSelectedListener != null && !getActivity().isChangingConfigurations())
            mOnSelectedListener.onNothingSelected();
        super.onDestroy();
    }

    @Override
    public void onFileSelected(File file) {
        mFileSelected = true;
        if (mOnSelectedListener != null) {
            mOnSelectedListener.onFileSelected(this, file);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Requires the core to have a current folder; the absolute path is what onCreate reloads.
        outState.putString(EXTRA_CURRENT_PATH, mChooserCore.getCurrentFolder().getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setCurrentFolderName(String currentFolderName) {

    }

    public FileChooserCore getChooserCore() {
        return mChooserCore;
    }

    @Override
    public void onBackPressed(DialogInterface dialog) {
        File root = mChooserCore.getCurrentFolder();
        File parent = root.getParentFile();
        // At the filesystem root, for example "/", getParentFile returns null, so back does
        // nothing there.
        if (parent != null) {
            mChooserCore.loadFolder(parent);
        }
    }

}
