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

        // When checkRc rejects the application the activity finishes before inflating any layout,
        // and nothing below runs.
        if (!checkRc(((AimpRc)getApplication()))) {
            finish();
            return;
        }

        setContentView(R.layout.activity_timer);
        setHomeEnabled(true);
    }

    @Override
    protected void onInformerStatus(Informer.InformerStatus status, Intent intent) {
        super.onInformerStatus(status, intent);

        if (status == Informer.InformerStatus.AIMP_CLOSED) {
            // init().setActive(false) runs only when rc.reset() returns true.
            if (rc.reset()) {
                rc.init().setActive(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }
}
