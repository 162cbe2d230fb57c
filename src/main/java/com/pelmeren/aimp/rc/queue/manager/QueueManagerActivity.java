/*
 * Hosts the queue layout with an up arrow. The options menu is left empty here, and the menu
 * entries come from the fragment in the layout.
 */
package com.pelmeren.aimp.rc.queue.manager;

import android.os.Bundle;
import android.view.Menu;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;

public class QueueManagerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);
        setHomeUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items lets the menu be shown while adding nothing of its own.
        return true;
    }
}
