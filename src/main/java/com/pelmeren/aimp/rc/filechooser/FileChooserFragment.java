/*
 * Browses the device's own storage and reports the ticked files to a SelectionListener found in
 * onAttach. On a fresh start it asks the data client for the supported formats, turns them into a
 * case-insensitive name pattern, then lists external storage; on restore it reuses the saved
 * pattern and folder. Each folder listing keeps subfolders and matching files, sorts them, puts a
 * '...' entry for the parent first and shows them. The confirmed flag, reset in onCreateDialog and
 * set by the confirm click, decides whether tearing down the view reports a cancel.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileChooserFragment extends AbstractFileChooser {

    private String filter;
    private File currentFolder;
    private Pattern filterPattern;
    private SelectionListener selectionListener;
    private boolean confirmed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State saved before GetFormats answered holds no filter; the formats are asked for again.
        if (savedInstanceState != null && savedInstanceState.getString("filter") != null) {
            setFilter(savedInstanceState.getString("filter"));
            // The folder is restored but not listed again, because the saved items in the adapter
            // already hold its entries.
            currentFolder = new File(savedInstanceState.getString("current_folder"));
        } else {

            AppContext.getDataClient().getFormats(new LifecycleTask<List<String>>(getActivity(), this) {

                @Override
                public void onSuccess(List<String> result) {
                    super.onSuccess(result);

                    // For formats A and B this builds ".*A|.*B", each format taken literally.
                    // matches() requires the whole name to fit, and setFilter ignores case.
                    String filterRegex = "";
                    int i = 0;
                    for (String format : result) {
                        filterRegex += ".*" + Pattern.quote(format);
                        if (i != result.size() - 1) {
                            filterRegex += "|";
                        }
                        i++;
                    }
                    FileChooserFragment.this.setFilter(filterRegex);
                    FileChooserFragment.this.loadRoot();
                }

                @Override
                public void showError(Exception e) {
                    super.showError(e);
                    Toast.makeText(FileChooserFragment.this.getActivity(), FileChooserFragment.this.getString(R.string.supported_formats_get_failed), Toast.LENGTH_LONG).show();
                    // Without formats there is no pattern to match files against, so the chooser
                    // closes after the toast.
                    FileChooserFragment.this.dismiss();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null folder is stored as null; onCreate restores the folder only when a filter was
        // saved too.
        outState.putString("current_folder", currentFolder != null ? currentFolder.getAbsolutePath() : null);
        outState.putString("filter", filter);
    }

    public void setFilter(String filter) {
        this.filter = filter;
        // The pattern must be set before any listing, since showLoading matches every file name
        // against it.
        this.filterPattern = Pattern.compile(this.filter, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected void showLoading(FileChooserItem item) {
        // Listing here is synchronous: the items are built and shown within this same call.
        File file = ((FileItem) item).getFile();
        if (!file.exists()) {
            throw new IllegalArgumentException("File doesn't exist");
        } else if (!file.isDirectory()) {
            throw new IllegalArgumentException("File is not a folder");
        }

        // The folder is recorded before listFiles, so currentFolder changes even when listFiles
        // returns null and nothing is shown.
        currentFolder = file;
        File[] files = file.listFiles();
        List<FileChooserItem> fileItems = new ArrayList<>();

        if (files != null) {
            super.showLoading(item);

            for (File f : files) {
                // Folders are always kept, and files only when their whole name matches; folders
                // cannot be ticked.
                if (f.isDirectory() || filterPattern.matcher(f.getName()).matches()) {
                    FileChooserItem fileItem = new FileItem(f);
                    fileItem.setSelectable(!f.isDirectory());
                    fileItems.add(fileItem);
                }
            }

            sortItems(fileItems);

            // The '...' entry is added after sorting so it stays at the top, and only a folder
            // with a parent gets one.
            if (file.getParent() != null) {
                FileChooserItem parentItem = new FileItem(file.getParentFile());
                parentItem.setCustomName("...");
                parentItem.setSelectable(false);
                fileItems.add(0, parentItem);
            }

            showItems(fileItems);
        }
    }

    @Override
    protected void loadRoot() {
        showLoading(new FileItem(Environment.getExternalStorageDirectory()));
    }

    @Override
    protected String getParentPath() {
        return currentFolder.getParent();
    }

    @Override
    protected void onConfirm() {
        List<FileChooserItem> items = getSelectedItems();
        List<File> files = new ArrayList<>();
        for (FileChooserItem item : items) {
            files.add(((FileItem) item).getFile());
        }

        // Dismisses right after handing over the files; the click already set confirmed, so
        // onDestroyView reports no cancel.
        selectionListener.onFilesSelected(files, this);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        confirmed = false;
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        confirmed = true;
        super.onClick(view);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is taken from the target fragment, the parent fragment or the activity
        // through Utils.requireListener.
        selectionListener = Utils.requireListener(SelectionListener.class, getTargetFragment(), getParentFragment(), getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view torn down for a configuration change is not a cancel, because the dialog is
        // rebuilt; any other close without confirming calls onCancel.
        if (!confirmed && !getActivity().isChangingConfigurations()) {
            selectionListener.onCancel();
        }
    }

    public interface SelectionListener {

        void onFilesSelected(List<File> files, AbstractFileChooser chooser);

        void onCancel();
    }
}
