/*
 * Gathers static helpers shared across the app: toasts and HTML text, track skipping through the
 * application's controller, range tests, preferences, component state, screen size and unit
 * conversion, local broadcasts, Wi-Fi state and version checks. No mutable state is kept; the only
 * shared values are the constant Version thresholds. Some helpers build on others:
 * unregisterReceivers uses the local-broadcast unregisterReceiver, getPrefEditor uses getPrefs,
 * and isAllSupported combines the plugin and player checks.
 */
package com.pelmeren.aimp.rc.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.misc.Version;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

import java.util.Comparator;

import org.json.JSONObject;

public class Utils {
    /**
     * Lowest plugin version accepted by isPluginVersionSupported; a plugin below it makes
     * isAllSupported false.
     */
    public static final Version MinPluginVersion = new Version("1.0.9.1145");
    public static final Version MinAimpVersion = new Version("3");
    /**
     * Threshold for isPluginVersionRecommended, so a plugin can pass the minimum check yet still
     * be below this level.
     */
    public static final Version PluginVersionRecommended = new Version("1.0.11.1170");

    /**
     * Plugin version from which isFolderGroupingSupported reports true.
     */
    private static final Version mGroupByFolderPluginVersion = new Version("1.0.11.1184");

    /**
     * Inflates toast_call with no parent and writes msg into its toast_call_msg view; the caller
     * still has to call show() on the returned toast.
     */
    public static Toast getCallToast(String msg, Context mContext) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_call, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_call_msg);
        text.setText(msg);

        Toast toast = new Toast(mContext);
        // Anchored at the bottom and lifted 70 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 70);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        return toast;
    }

    /**
     * The longer AIMP_CONTROL_PLUGIN marker is replaced first because AIMP_CONTROL is its prefix
     * and would otherwise leave a stray "_PLUGIN" after the shorter link. The inserted anchors
     * contain no underscore marker, so the second pass does not touch them. Newlines become <br>
     * because HTML rendering drops them.
     */
    public static Spanned linkifyPluginText(String raw) {
        return Html.fromHtml(raw.replaceAll("AIMP_CONTROL_PLUGIN", "<a href=\"https://code.google.com/p/aimp-control-plugin/\">AIMP Control Plugin</a>")
            .replaceAll("AIMP_CONTROL", "<a href=\"https://code.google.com/p/aimp-control-plugin/\">AIMP Control</a>")
            .replaceAll("\n", "<br>"));
    }

    /**
     * Plays the next track when next is true, otherwise the previous one, through the app's
     * controller.
     */
    public static void switchSong(boolean next, AimpRc aimpRc) {
        if (next) aimpRc.getController().playNext(new OnResultListener<>(aimpRc, null));
        else aimpRc.getController().playPrevious(new OnResultListener<>(aimpRc, null));
    }

    /**
     * Throws ClassCastException if the activity's application object is not an AimpRc.
     */
    public static AimpRc getApplication(Activity activity) {
        return (AimpRc) activity.getApplication();
    }

    public static boolean booleanObjectToPrimitive(Boolean booleanObject) {
        // Null gives false; otherwise the result comes from an identity comparison with
        // Boolean.TRUE.
        return booleanObject != null && booleanObject == Boolean.TRUE;
    }


    /**
     * Returns the alphabetical comparator only when the sort-playlists preference is on, and null
     * otherwise, meaning no comparator.
     */
    public static Comparator<Playlist> getCurrentPlaylistsComparator() {
        return (Preferences.get().isSortPlaylists() ? Controller.ALPHABET_COMPARATOR : null);
    }

    /**
     * Like isInRangeIncl but also rejects negative values whatever start is. For example, val -2
     * with start -5 and end 3 gives false here, while isInRangeIncl gives true.
     */
    public static boolean inRangeZeroIncl(int val, int start, int end) {
        return val >= start && val >= 0 && val <= end;
    }

    /**
     * Both bounds are inclusive, so val 3 with start 0 and end 3 is true.
     */
    public static boolean isInRangeIncl(int val, int start, int end) {
        return val >= start && val <= end;
    }

    public static void unregisterReceivers(Context receiver, BroadcastReceiver... receivers) {
        for (BroadcastReceiver r : receivers) {
            try {
                // Null entries are skipped, so callers can pass receivers that were never created.
                if (r != null) {
                    // Each receiver is removed from both the local broadcast manager and the
                    // context, which covers registration through either path. A RuntimeException
                    // from either call, such as the context refusing a receiver it never
                    // registered, is swallowed and the loop moves on to the next receiver.
                    unregisterReceiver(r, receiver);
                    receiver.unregisterReceiver(r);
                }
            } catch (RuntimeException e) {
                //ignored
            }
        }
    }


    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new editor; changes are stored only after the caller commits or applies it.
     */
    public static SharedPreferences.Editor getPrefEditor(Context context) {
        return getPrefs(context).edit();
    }


    public static void setComponentEnabled(Class<?> clss, Context context, boolean enable) {
        int componentState;
        if (enable) {
            componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        final ComponentName mediaButtonReceiverComponent = new ComponentName(context, clss);
        // The enabled state persists in the package manager, and DONT_KILL_APP keeps the running
        // process alive while it changes.
        context.getPackageManager().setComponentEnabledSetting(mediaButtonReceiverComponent,
                componentState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns the default display's size in pixels; getScreenWidth and getScreenHeight each query
     * it again.
     */
    private static Point getScreenDimensions(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return getScreenDimensions(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getScreenDimensions(context).y;
    }


    public static void setOnClickListeners(View.OnClickListener listener, ViewGroup viewGroup, int... res) {
        for (int i = 0; i < res.length; i++) {
            // Every id must exist inside viewGroup; a missing one makes findViewById return null
            // and this call throw NullPointerException.
            viewGroup.findViewById(res[i]).setOnClickListener(listener);
        }
    }

    public static int dpToPixels(Resources resources, int val) {
        // The cast truncates: at density 1.5, 3 dp is 4.5 pixels and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, resources.getDisplayMetrics());
    }

    public static int spToPixels(Resources resources, int val) {
        // Also scales with the user's font-size setting, and truncates like dpToPixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, val, resources.getDisplayMetrics());
    }

    /**
     * LocalBroadcastManager compatibility functions
     */
    public static void registerReceiver(BroadcastReceiver receiver, Context context, IntentFilter filter) {
        // Receivers registered here only get intents sent through the same LocalBroadcastManager,
        // as sendBroadcast below does, and never system broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver, Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void sendBroadcast(Intent intent, Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isWiFiEnabled(Context mContext) {
        ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True only when the active network exists, is connected and is Wi-Fi; if the active
        // network is mobile, the result is false.
        return (networkInfo != null && networkInfo.isConnected() &&
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static void checkArgumentsBundle(Bundle arguments) {
        // Fragments created without an arguments bundle fail here with IllegalStateException.
        if (arguments == null) {
            throw new IllegalStateException(
                    "Yuo should not be using empty constructor");
        }
    }

    public static boolean isPluginVersionSupported(Controller.AimpVersions versions) {
        // The reported version is reparsed from its string form into Version before the isAtLeast
        // comparison.
        return new Version(versions.getPluginVersion().toString()).isAtLeast(MinPluginVersion);
    }

    public static boolean isPluginVersionRecommended(Controller.AimpVersions versions) {
        return new Version(versions.getPluginVersion().toString()).isAtLeast(PluginVersionRecommended);
    }

    public static boolean isAllSupported(Controller.AimpVersions versions) {
        return isPluginVersionSupported(versions) && isAimpVersionSupported(versions);
    }

    public static boolean isAimpVersionSupported(Controller.AimpVersions versions) {
        return new Version(versions.getAimpVersion().toString()).isAtLeast(MinAimpVersion);
    }

    /**
     * Expects the throwable's message to be a JSON object with an integer "code", so {"code":5}
     * gives 5. A null or non-JSON message, or a missing code, is rethrown as
     * IllegalArgumentException carrying the original message.
     */
    public static int extractJsonErrorCode(Throwable throwable) throws IllegalArgumentException {
        int errorCode;
        try {
            JSONObject object = new JSONObject(throwable.getMessage());
            errorCode = object.getInt("code");
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return errorCode;
    }

    public static boolean isFolderGroupingSupported(Version pluginVersion) {
        // Takes a Version directly, unlike the other checks, which take Controller.AimpVersions.
        return pluginVersion.isAtLeast(mGroupByFolderPluginVersion);
    }
}
