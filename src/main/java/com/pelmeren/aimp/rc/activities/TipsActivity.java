/*
 * Shows a hint overlay whose views are placed over screen points passed in as Point extras. After
 * the first layout pass, each hint that has an extra is centered horizontally and centered
 * vertically on the given y, shifted by a dp offset, and the layout listener is then removed. The
 * screen closes from its menu or on the app's "DOWN" broadcast, and when destroyed it records in
 * the app preferences that the hints were shown.
 */
package com.pelmeren.aimp.rc.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Utils;

public class TipsActivity extends FragmentActivity {
    public static final String TIP_VOLUME_SLIDE = "volume_slide";
    public static final String TIP_ADD_PANEL_SETUP = "add_panel";
    private BroadcastReceiver mCloseReceiver;
    private AbsoluteLayout mMainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated by hand so the layout's width can be read and its tree observer used before it
        // is shown.
        mMainLayout = (AbsoluteLayout) getLayoutInflater().inflate(R.layout.activity_tips, null);
        // Hint sizes and the layout width are known only after measurement, so positioning waits
        // for the first global layout.
        mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getIntent().getParcelableExtra(TIP_VOLUME_SLIDE) != null)
                    setViewHint((Point) getIntent().getParcelableExtra(TIP_VOLUME_SLIDE),
                            R.id.tip_slide, 15);
                if (getIntent().getParcelableExtra(TIP_ADD_PANEL_SETUP) != null)
                    setViewHint((Point) getIntent().getParcelableExtra(TIP_ADD_PANEL_SETUP),
                            R.id.tip_add_panel, -5);
                // Removed after the first pass so later layouts do not move the hints again.
                mMainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        setContentView(mMainLayout);

        mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(mCloseReceiver, new IntentFilter("com.pelmeren.aimp.rc.DOWN"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_tips, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_tips_close:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCloseReceiver);
        AimpRc aimpRc = (AimpRc) getApplication();
        // Runs however the screen closes, so the hints count as shown even if it was closed by the
        // broadcast.
        aimpRc.getPreferences().setHintShowed();
        super.onDestroy();
    }

    /**
     * Uses integer division throughout. With a layout 1080 wide and a hint 400 wide, x = 540 - 200
     * = 340; with y 600, height 100 and offset 15dp, the view's y = 550 plus 15dp converted to
     * pixels. A null point leaves the hint where the layout put it.
     */
    private void setViewHint(Point coords, int viewId, int verOffsetDp) {
        if (coords != null) {
            View hintView = findViewById(viewId);
            int viewHeight = hintView.getHeight();
            hintView.setX((mMainLayout.getWidth() / 2) - (hintView.getWidth() / 2));
            hintView.setY(coords.y - (viewHeight / 2) + Utils.dpToPixels(getResources(), verOffsetDp));
        }
    }
}
