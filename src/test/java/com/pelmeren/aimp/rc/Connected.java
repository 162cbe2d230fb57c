package com.pelmeren.aimp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.drawer.NavigationDrawerFragment;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import standin.player.Player;
import standin.player.RpcException;
import standin.player.StandInPlayer;

/**
 * The app connected to a stand-in player the way a user gets there: a saved auto-boot profile,
 * the launcher started as Android starts the MAIN/LAUNCHER activity, then the main screen it asks
 * for. Robolectric plays Android's part: it creates the started service and the started activity.
 */
public final class Connected {
    private final StandInPlayer server;
    private ActivityController<LauncherActivity> launcher;
    private ServiceController<UpdateService> service;
    private ActivityController<GeneralActivity> main;

    private Connected(StandInPlayer server) {
        this.server = server;
    }

    public static Connected start() {
        AimpRc app = freshApp();
        Connected c;
        try {
            c = new Connected(StandInPlayer.start(0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ProfileManager.getInstance().addProfile(new ConnectionProfile("127.0.0.1", c.server.getPort(), "Stand-in"),
                new ProfileManager.DefaultSelection(true));
        AppSettings.getInstance().setIntroShowed(true);
        c.service = serve();
        c.launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup();
        await(() -> app.isReady() && c.launcher.get().isFinishing());
        c.service.startCommand(0, 1);
        Intent next = shadowOf(app).getNextStartedActivity();
        c.main = Robolectric.buildActivity(GeneralActivity.class, next).setup();
        c.listening();
        return c;
    }

    /** Waits until the app's four long polls wait on the player, so that a test begins connected. */
    private void listening() {
        await(() -> {
            for (String event : new String[] {Player.PANEL_EVENT, Player.PLAYLISTS_EVENT, Player.TIMER_EVENT, Player.QUEUE_EVENT}) {
                try {
                    if (player().waitingSubscribers(event) == 0) return false;
                } catch (RpcException e) {
                    throw new AssertionError(e);
                }
            }
            return true;
        });
    }

    /** The intent Android's home screen sends to a MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        AimpRc app = (AimpRc) RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, LauncherActivity.class));
    }

    /**
     * The process-wide singletons keep the first application they saw; a test gets a new one, so
     * they are made again for it.
     */
    public static AimpRc freshApp() {
        AimpRc app = (AimpRc) RuntimeEnvironment.getApplication();
        ProfileManager.getInstance().close();
        clearSingletons();
        AppContext.init(app);
        return app;
    }

    /**
     * Android's part for UpdateService, made ready before the launcher runs (Robolectric creates
     * no service by itself): the service, created, answers the launcher's bind.
     */
    public static ServiceController<UpdateService> serve() {
        AimpRc app = (AimpRc) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UpdateService.class);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        return service;
    }

    public StandInPlayer server() {
        return server;
    }

    public Player player() {
        return server.player();
    }

    public GeneralActivity main() {
        return main.get();
    }

    /**
     * Clicks the main screen's drawer row titled titleRes and builds the screen it starts; every
     * shortcut is first set to show on top of the drawer, as the user can choose.
     */
    public <T extends Activity> T openFromDrawer(int titleRes, Class<T> type) {
        PreferenceManager.getDefaultSharedPreferences(main()).edit().putStringSet(
                main().getString(R.string.key_drawer_top_items), new HashSet<>(Arrays.asList(
                        "favourites", "queue", "timer", "equalizer", "effects"))).commit();
        idle();
        ListView list = NavigationDrawerFragment.findFragment(main().getSupportFragmentManager()).getListView();
        String title = main().getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(android.R.id.text1);
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                Intent intent = shadowOf(main()).getNextStartedActivity();
                assertEquals(type.getName(), intent.getComponent().getClassName());
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    public void waitFor(BooleanSupplier condition) {
        await(condition);
    }

    /** Idles the main looper until the condition holds; fails after about 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void idle() {
        idleMain();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
        idle();
        // A refresh still running would stay marked as running for the next test's app.
        settled();
        clearSingletons();
    }

    /** Idles the main looper until no refresh of the app's state runs. */
    public void settled() {
        await(() -> !Boolean.TRUE.equals(staticValue(com.pelmeren.aimp.rc.api.CheckerTask.class, "running")));
    }

    private static Object staticValue(Class<?> type, String name) {
        try {
            return accessibleField(type, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearSingletons() {
        clearStatic(ProfileManager.class, "instance", null);
        clearStatic(AppContext.class, "instance", null);
        // Process-wide singletons outlive a test's application: the next test starts with new ones.
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        try {
            java.lang.reflect.Constructor<EventBus> bus = EventBus.class.getDeclaredConstructor();
            bus.setAccessible(true);
            clearStatic(EventBus.class, "instance", bus.newInstance());
            // Digest logins are cached per host for the whole process.
            Object cache = staticValue(com.pelmeren.aimp.rc.api.JsonRpcClient.class, "authCache");
            ((java.util.Map<?, ?>) accessibleField(cache.getClass(), "cache").get(cache)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> type, String name, Object value) {
        try {
            accessibleField(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.lang.reflect.Field accessibleField(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
