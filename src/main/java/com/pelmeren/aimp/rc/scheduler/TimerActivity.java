package com.pelmeren.aimp.rc.scheduler;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.Informer;
import com.pelmeren.aimp.rc.base.BaseActivity;

public class TimerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isAppReady rejects the application the activity finishes before inflating any
        // layout, and nothing below runs.
        if (!isAppReady(((AimpRc)getApplication()))) {
            finish();
            return;
        }

        setContentView(R.layout.activity_timer);
        setHomeUpEnabled(true);
    }

    @Override
    protected void onInformerStatus(Informer.InformerStatus status, Intent intent) {
        super.onInformerStatus(status, intent);

        if (status == Informer.InformerStatus.AIMP_CLOSED) {
            // The application is reset and initialised again, left inactive.
            rc.reset();
            rc.init();
            rc.setActive(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }
}
