/*
 * Runs a dialog that lists folder entries in a RecyclerView, lets the user tick files and confirms
 * the ticked ones, while subclasses decide where the entries come from. A tap on a folder goes
 * through selectItem to showLoading, which subclasses override to fetch entries and pass them to
 * showItems; a tap on a file toggles its selected flag. The adapter's item list is the shared
 * state: it is saved to and restored from the instance Bundle, and updateConfirmButton scans it to
 * enable the confirm button. A connection receiver is registered in onCreate and unregistered in
 * onDestroy, and a disconnect dismisses the dialog.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.binding.AbstractListProgressBinding;
import com.pelmeren.aimp.rc.callbacks.Toggleable;
import com.pelmeren.aimp.rc.filechooser.FileChooserItem.ItemType;
import com.pelmeren.aimp.rc.playlists.NaturalOrderComparator;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractFileChooser extends BaseDialogFragment2 implements
        DialogInterface.OnShowListener, View.OnClickListener, FileListAdapter.ItemClickListener, Toggleable, ConnectionStateReceiver.ConnectionStateListener {

    private FileListAdapter adapter;
    private AbstractListProgressBinding binding;
    private android.support.v7.app.AlertDialog dialog;
    private Button positiveButton;
    private View rootView;
    private ConnectionStateReceiver connectionReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onToggle(true);
        connectionReceiver = new ConnectionStateReceiver(this);
        connectionReceiver.register(getContext());

        adapter = new FileListAdapter(new ArrayList<FileChooserItem>(), getActivity());
        adapter.setItemListener(this);
        // The view is inflated here, before onCreateDialog runs, so the dialog can take it as its
        // content and restored items can go into the adapter at once.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_file_chooser, null);
        binding = android.databinding.DataBindingUtil.bind(rootView);
        binding.listView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.listView.setAdapter(adapter);
        if (savedInstanceState != null) {
            Parcelable[] items = savedInstanceState.getParcelableArray("items");
            // getParcelableArray returns Parcelable[], so the array is copied into a
            // FileChooserItem[] before it is wrapped as a list; the list from Arrays.asList has a
            // fixed size.
            adapter.setItems(Arrays.asList(Arrays.copyOf(items, items.length, FileChooserItem[].class)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        connectionReceiver.unregister(getContext());
    }

    @Override
    public void onConnectionStateChanged(ConnectionStateReceiver.ConnectionState state) {
        // Only a disconnect closes the chooser; other states are ignored.
        if (state == ConnectionStateReceiver.ConnectionState.DISCONNECTED) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray("items", Utils.toParcelableArray(adapter.getItems()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setPositiveButton(getString(R.string.file_chooser_button), null)
                .setTitle(R.string.track_picker_title)
                .create();
        dialog.setOnShowListener(this);
        return dialog;
    }


    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The button exists only once the dialog is shown, so it is fetched here and not in
        // onCreateDialog.
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
        updateConfirmButton();
    }

    @Override
    public void onItemClick(View view, int pos) {
        // selectItem returns true only when a file's flag was toggled, and only then are rows
        // redrawn; a folder instead starts loading, and its list arrives through showItems.
        if (selectItem(adapter.getItem(pos))) {
            adapter.notifyDataSetChanged();
        }
        updateConfirmButton();
    }

    @Override
    public void onItemCheck(View view, int pos) {
        // No redraw is needed because the tapped checkbox already shows its new state; only the
        // item's flag must follow it.
        adapter.getItems().get(pos).toggleSelected();
        updateConfirmButton();
    }

    @Override
    public void onClick(View view) {
        onConfirm();
    }

    public boolean selectItem(FileChooserItem item) {
        if (item.getType() != ItemType.FILE) {
            showLoading(item);
            return false;
        } else {
            item.toggleSelected();
            return true;
        }
    }

    protected void showLoading(FileChooserItem item) {
        if (binding != null) {
            binding.listView.setVisibility(View.INVISIBLE);
            binding.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts in place: folders come before files, and within each group entries are ordered by
     * display name through NaturalOrderComparator.
     */
    protected static <E extends FileChooserItem> void sortItems(List<E> items) {
        Collections.sort(items, new Comparator<E>() {
            private NaturalOrderComparator<String> collator = new NaturalOrderComparator<>();

            @Override
            public int compare(E e1, E e2) {
                return compareItems(e1, e2);
            }

            // directories first, then by display name
            public int compareItems(E e1, E e2) {
                if (e1.isDirectory() && !e2.isDirectory()) {
                    return -1;
                } else if (e2.isDirectory() && !e1.isDirectory()) {
                    return 1;
                }
                return collator.compare(e1.getDisplayName(), e2.getDisplayName());
            }
        });
    }

    protected void showItems(List<? extends FileChooserItem> result) {
        if (binding != null) {
            binding.listView.setVisibility(View.VISIBLE);
            binding.progressBar.setVisibility(View.INVISIBLE);
        }

        // A null result, as passed after a failed listing, only swaps the progress bar back for
        // the list and keeps the previous items.
        if (result != null) {
            adapter.setItems(result);
            updateConfirmButton();
        }
    }

    protected List<FileChooserItem> getSelectedItems() {
        List<FileChooserItem> selectedItems = new ArrayList<>();
        for (FileChooserItem item : adapter.getItems()) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Enables confirm when at least one item is selected and stops scanning at the first one; the
     * button is null until onShow, which calls this again.
     */
    private void updateConfirmButton() {
        boolean anySelected = false;
        List<? extends FileChooserItem> items = adapter.getItems();
        for (int i = 0; i < items.size() && !anySelected; i++) {
            FileChooserItem item = items.get(i);
            anySelected = item.isSelected();
        }
        if (positiveButton != null) {
            positiveButton.setEnabled(anySelected);
        }
    }

    @Override
    public void onToggle(boolean isLoading) {
    }

    protected abstract void loadRoot();

    protected abstract String getParentPath();

    protected abstract void onConfirm();
}
