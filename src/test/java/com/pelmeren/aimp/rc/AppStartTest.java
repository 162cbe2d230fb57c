/*
 * Checks what the application's start leaves behind under Robolectric. It expects a low-importance
 * notification channel "default_channel", a volume step stored as the string "5" and read back by
 * AppSettings as the int 5, the other setting defaults and an app that is not yet ready. It also
 * checks that the profile and favourites stores accept writes.
 */
package com.pelmeren.aimp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.favorites.FavoritesDatabase;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void onCreateSetsUpChannelPreferencesAndDatabases() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AimpRc);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notifications.getNotificationChannel("default_channel");
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The stored preference is the string "5", while getVolumeStep returns the int 5, so the
        // test checks both the raw value and the parsed setting.
        assertEquals("5", prefs.getString(app.getString(R.string.key_volume_step), null));
        AppSettings settings = AppSettings.getInstance();
        assertEquals(5, settings.getVolumeStep());
        assertEquals(AppSettings.CallAction.NONE, settings.getCallAction());
        assertTrue(settings.isFavouritesInDrawer());
        // isReady is false right after start; Connected.start waits for it to become true before
        // it builds the main screen.
        assertFalse(((AimpRc) app).isReady());

        ProfileManager profiles = ProfileManager.getInstance();
        // Only the increase by one is asserted, so profiles that already exist do not break the
        // check.
        int before = profiles.getCount();
        profiles.addProfile(new ConnectionProfile("127.0.0.1", 3333, "Desk"), new ProfileManager.DefaultSelection(false));
        assertEquals(before + 1, profiles.getCount());

        FavoritesDatabase favorites = FavoritesDatabase.getInstance();
        // count must be exactly 1 after a single add, so favourites left in the database from
        // elsewhere would fail this.
        favorites.addFavorite("Artist", "Title");
        assertTrue(favorites.isFavorite("Artist", "Title"));
        assertEquals(1, favorites.count());
    }
}
