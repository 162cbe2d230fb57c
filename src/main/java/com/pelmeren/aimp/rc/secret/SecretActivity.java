/*
 * Displays the activity_secret layout after the BaseActivity setup; SecretReceiver is what starts
 * it here.
 */
package com.pelmeren.aimp.rc.secret;

import android.os.Bundle;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;

public class SecretActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret);
    }
}
