/*
 * Hosts the equalizer screen layout. It closes at once when the application isn't ready, and
 * closes when the action-bar Home item is picked.
 */
package com.pelmeren.aimp.rc.equalizer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.callbacks.Toggleable;

public class EqualizerActivity extends BaseActivity implements Toggleable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish skips setContentView and the rest of the setup.
        if (!isAppReady((AimpRc) getApplication())) {
            finish();
            return;
        }
        setContentView(R.layout.activity_equalizer);
        // Show the Up button in the action bar.
        setHomeUpEnabled(true);

        // Sets the action-bar progress indicator to indeterminate.
        setSupportProgressBarIndeterminate(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_equalizer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onToggle(boolean enabled) {

    }
}
