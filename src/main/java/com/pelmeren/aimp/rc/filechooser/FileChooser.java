/*
 * Gives the chooser core its host's context, list view and folder-name callback.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.content.Context;
import android.widget.ListView;

interface FileChooser {

    Context getContext();
    ListView getListView();
    void setCurrentFolderName(String currentFolderName);

}
