package com.pelmeren.aimp.rc.filechooser;

import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Browses local folders for a FileChooser host: keeps the items of the folder shown (its folders,
 * and the files the filter lets through) in one list and refreshes the host's list view with it.
 */
public class FileChooserCore {

    /**
     * Told when a file is picked.
     */
    public interface OnChooserFileSelectedListener {
        void onFileSelected(File file);

        void onFileCreated(File file, String newName);
    }

    private final FileChooser chooser;
    private final List<OnChooserFileSelectedListener> listeners = new ArrayList<>();
    private final List<FileItem> lastFiles = new ArrayList<>();
    private File currentFolder;
    private Pattern filter;

    public FileChooserCore(FileChooser chooser) {
        this.chooser = chooser;
    }

    public void addListener(OnChooserFileSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * File names must match the regex as a whole, ignoring case; null lets every file through.
     */
    public void setFilter(String regex) {
        filter = regex == null ? null : Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    public void loadFolder(String path) {
        loadFolder(new File(path));
    }

    /**
     * The list returned by getLastFiles is refilled in place, so an adapter built on it shows the
     * new folder once notified.
     */
    public void loadFolder(File folder) {
        currentFolder = folder;
        lastFiles.clear();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() || filter == null || filter.matcher(f.getName()).matches()) {
                    lastFiles.add(new FileItem(f));
                }
            }
        }
        AbstractFileChooser.sortItems(lastFiles);
        chooser.setCurrentFolderName(folder.getName());
        ListView listView = chooser.getListView();
        if (listView != null && listView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    public List<FileItem> getLastFiles() {
        return lastFiles;
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    /**
     * A folder is opened; a file is reported to the listeners.
     */
    public void onItemClicked(FileItem item) {
        if (item.isDirectory()) {
            loadFolder(item.getFile());
        } else {
            for (OnChooserFileSelectedListener listener : listeners) {
                listener.onFileSelected(item.getFile());
            }
        }
    }
}
