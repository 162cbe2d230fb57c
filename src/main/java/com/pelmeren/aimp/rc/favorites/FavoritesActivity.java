package com.pelmeren.aimp.rc.favorites;

import android.os.Bundle;

import com.pelmeren.aimp.rc.base.BaseActivity;

/**
 * The favourites screen, opened from the drawer: hosts FavoritesFragment, which finishes it once a
 * favourite is played.
 */
public class FavoritesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FavoritesFragment())
                    .commit();
        }
    }
}
