/*
 * Static helpers used across the app, covering cursor and SQLite reads, bundle and
 * fragment-argument handling, view lookup and inflation through unchecked generic casts, and
 * applying typefaces from attributes. They also cover opening URLs, preferences, component
 * toggling, dp and sp conversion, local DOWN broadcasts, connectivity and package checks, and
 * small boolean and range conversions. The class has no fields, so every method depends only on
 * its arguments and the platform. applyTypeface uses Fonts to load its font. openUrl wraps
 * launchUrl with a toast fallback. The DOWN broadcasts use the action DownReceiver listens for.
 */
package com.pelmeren.aimp.rc.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppAttrs;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.playlists.HasMenuId;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Utils {

    /**
     * Example: formatPair("size", 3) returns "size = 3".
     */
    public static String formatPair(String key, int value) {
        return key + " = " + value;
    }

    /**
     * Passes the exception to CrashReporter; nothing is rethrown.
     */
    public static void logException(Exception e) { CrashReporter.recordException(e); }

    public static void closeCursor(Cursor cursor) {
        // Accepts a null cursor and skips one that is already closed, so it can run in finally
        // blocks.
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    public static String getStringColumn(Cursor cursor, final String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column. The value
        // comes from the cursor's current row, so the cursor must already be on a row.
        final int columnIndex = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getString(columnIndex);
    }
    
    public static int getIntColumn(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getInt(columnIndex);
    }

    public static int countRows(SQLiteDatabase db, String tableName) {
        // tableName is put into the SQL text as it is, so it must be a bare table name.
        final String countQuery = "SELECT Count(*) FROM " + tableName;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(countQuery, null);
            // Count(*) always yields exactly one row, so moving to the first row and reading
            // column 0 gives the count, e.g. 0 for an empty table.
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            return count;
        } finally {
            // Runs even when the query throws, so the cursor is closed on every path.
            closeCursor(cursor);
        }
    }

    /**
     * Checks if keys were set
     *
     * @param bundle   - bundle
     * @param required - keys required
     */
    public static void requireKeys(Bundle bundle, String... required) {
        // A null bundle passes only when no keys are required; otherwise it is rejected before the
        // loop.
        if (bundle == null && required.length != 0) {
            throw new IllegalArgumentException("Bundle should not be null.");
        }
        for (String r : required) {
            final boolean contains = bundle.containsKey(r);
            // Stops at the first missing key and names it in the message.
            if (!contains) throw new IllegalArgumentException(r + " is not specified.");
        }
    }

    public static <T extends android.support.v4.app.Fragment> T findOrAddFragment(android.support.v4.app.FragmentActivity activity,
                                                                           Class<T> fragClass,
                                                                           boolean add) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        // The fragment class's name serves as the tag, so each class has at most one tagged
        // instance found by this method.
        final String id = fragClass.getName();
        android.support.v4.app.Fragment f = fm.findFragmentByTag(id);
        if (f == null) {
            // Instantiates through the fragment's no-argument constructor. It is added only when
            // add is true; otherwise the caller gets a detached instance.
            f = android.support.v4.app.Fragment.instantiate(activity, fragClass.getName());
            if (add) {
                fm.beginTransaction().add(f, id).commit();
            }
        }
        // An unchecked cast: a fragment of another class stored under this tag would fail with
        // ClassCastException at the caller.
        return (T) f;
    }

    public static Parcelable[] toParcelableArray(List<?> list) {
        // Copying into a Parcelable[] throws ArrayStoreException if any element is not Parcelable.
        final Object[] toArray = list.toArray(new Parcelable[list.size()]);
        return (Parcelable[]) toArray;
    }

    public static <T extends android.support.v4.app.Fragment> T withPlaylistId(T fragment,
                                                                        int playlistId,
                                                                        Bundle bundle) {
        // Reuses the caller's bundle when one is given, so other arguments in it are kept; an
        // existing playlist_id is overwritten.
        if (bundle == null) { bundle = new Bundle(); }
        bundle.putInt("playlist_id", playlistId);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    public static void applyTypeface(TextView tv, Context ctx, AttributeSet attrs) {
        // Skips styling in the layout editor preview.
        if (tv.isInEditMode()) return;
        final TypedArray a = ctx.
                obtainStyledAttributes(attrs, AppAttrs.Styleables.TypefacedView);
        // Reads the first attribute of the styleable as a font index, with -1 meaning it was not
        // set. The array is recycled right after the read, before the value is used.
        final int val = a.getInt(0, -1);
        a.recycle();
        if (val != -1) {
            // The index is passed to Fonts.getFontFileName, e.g. 1 selects Roboto-Light.ttf.
            final String fontFileName = Fonts.getFontFileName(val);
            // Loads through the application context, so the cached typeface does not hold on to an
            // activity.
            final Typeface typeface = Fonts.loadTypeface(fontFileName, ctx.getApplicationContext());
            tv.setTypeface(typeface);
        }
    }
    
    public static void removeRule(RelativeLayout.LayoutParams layoutParams, int rule) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 the rule is removed directly. Older versions clear it with addRule(rule,
            // 0), because 0 means the rule is unset.
            layoutParams.removeRule(rule);
        } else {
            layoutParams.addRule(rule, 0);
        }
    }
    
    @SuppressWarnings("deprecation")
    public static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener
            ignoreLayout) {
        // The listener-removal method was renamed in API 16; older versions use the deprecated
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(ignoreLayout);
        } else {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(ignoreLayout);
        }
    }

    public static Spanned linkifyText(Context ctx, String str) {
        final String appBlogUrl = ctx.getString(R.string.app_blog_url);
        URL url = null;
        try {
            // A malformed blog URL resource is treated as a programming error and rethrown
            // unchecked.
            url = new URL(appBlogUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        final String anchorTag = "<a href=\"" + appBlogUrl + "\">" + url.getHost() +
                "</a>";
        final List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("APP_BLOG", anchorTag));
        list.add(new Pair<>("\n", "<br>"));
        // Applies the pairs in order, e.g. "See APP_BLOG\nnow" becomes "See <a
        // href=...>host</a><br>now" before Html.fromHtml turns it into spans with a clickable
        // link.
        for (Pair<String, String> pair : list) {
            str = str.replaceAll(pair.first, pair.second);
        }
        return Html.fromHtml(str);
    }

    public static void openUrl(String url, Context context) {
        try {
            // launchUrl throws ActivityNotFoundException when no app handles the VIEW intent; here
            // that case becomes a toast.
            launchUrl(url, context);
        } catch (ActivityNotFoundException e) {
            Toasts.showNoActivityToast(e, context);
        }
    }

    public static void launchUrl(String url, Context context) {
        final Uri uriUrl = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        // The context must be able to start an activity as given. No new-task flag is added, so
        // this is suited to an activity context.
        context.startActivity(intent);
    }

    public static AimpRc getAimpApp(Activity context) {
        final Application application = context.getApplication();
        // An unchecked cast: it fails with ClassCastException if the application is not an AimpRc.
        return (AimpRc) application;
    }

    public static boolean isTrue(Boolean bool) {
        // Null counts as false.
        return bool != null && bool == Boolean.TRUE;
    }

    public static Comparator<Playlist> getSongComparator() {
        // Returns null when playlist sorting is off, so callers must treat null as keeping the
        // original order.
        if (AppSettings.getInstance().isPlaylistsSort()) {
            return AimpRemoteController.BY_TITLE_COMPARATOR;
        }
        return null;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    /**
     * Enables or disables the specified component
     * @param clazz - component clazz
     * @param context - context
     * @param enable - whether or not to enable
     */
    public static void setComponentEnabled(Class<?> clazz, Context context, boolean enable) {
        // DONT_KILL_APP keeps the app's process running while the component's state changes.
        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager
                .COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(context, clazz);
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName, state,
                PackageManager.DONT_KILL_APP);
    }

    public static int dpToPx(Resources resources, int dp) {
        // The result is truncated toward zero, e.g. 3 dp at density 1.5 gives 4.5, returned as 4.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return (int) px;
    }

    public static int spToPx(Resources resources, int sp) {
        // Scales by the font scale as well as the density, then truncates like dpToPx.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
        return (int) px;
    }

    public static void sendDownBroadcast(Context context) {
        // The action string must match the one DownReceiver registers for.
        Intent downIntent = new Intent("com.pelmeren.aimp.rc.DOWN");
        sendLocalBroadcast(downIntent, context);
    }

    public static void sendDownBroadcastSync(Context context) {
        Intent intent = new Intent("com.pelmeren.aimp.rc.DOWN");
        // sendBroadcastSync runs matching receivers before returning, unlike sendDownBroadcast,
        // which queues the broadcast.
        sendLocalBroadcastSync(intent, context);
    }

    public static void sendLocalBroadcastSync(Intent intent, Context context) {
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    public static void sendLocalBroadcast(Intent intent, Context context) {
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // With no active network, activeNetwork is null and the result is false. Only a connected
        // network of type TYPE_WIFI counts.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isWiFi = activeNetwork != null &&
                activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        return isWiFi;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Any package info means the package is installed; NameNotFoundException means it is
            // not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException nfe) {
            return false;
        }
    }

    /**
     * Ensures that the arguments bundle is provided
     * @throws IllegalStateException if the bundle is null
     */
    public static void requireNonNullBundle(Bundle bundle) {
        // Throws IllegalStateException when a fragment was built without its arguments bundle.
        if (bundle == null) {
            throw new IllegalStateException(
                    "Yuo should not be using empty constructor");
        }
    }

    public static int clamp(int value, int min, int max) {
        // Raises the value to min, then caps it at max. Examples: clamp(15, 0, 10) gives 10 and
        // clamp(-3, 0, 10) gives 0.
        return Math.min(Math.max(min, value), max);
    }

    public static <T extends Enum & HasMenuId> T findEnumByCode(Class<T> clazz, int code) {
        // Linear scan in declaration order; returns the first constant whose menu id matches, or
        // null when none does.
        for (T item : clazz.getEnumConstants()) {
            if (item.getMenuId() == code) return item;
        }
        return null;
    }

    /**
     * Finds listener by given class and corresponding args. Might be null
     * @param listener - class of listener
     * @param targets - array of args
     * @return listener or null
     */
    public static <T> T getOptionalListener(Class<T> listener, Object... targets) {
        // Same lookup as findListener, with null allowed as the result.
        return findListener(listener, targets);
    }

    /**
     * Requires non-null listener, throwing exception if can't find corresponding argument.
     * Destined for finding listener. If you have more elegant approach - start from there
     *
     * @param listener - base class. could be interface or class
     * @param targets  - list of possible targets it can accept
     * @return found listener, non-null
     */
    public static <T> T requireListener(Class<T> listener, Object... targets) {
        // Same lookup as findListener, but a missing match becomes an IllegalArgumentException
        // naming the wanted type.
        T t = findListener(listener, targets);
        if (t == null) {
            throw new IllegalArgumentException("Cannot find listener of type " + listener.getName());
        }
        return t;
    }

    /**
     * Finds listener by given class and corresponding args. Might be null
     * @param lis - class of listener
     * @param args - array of args
     * @return listener or null
     */
    public static <T> T findListener(Class<T> lis, Object... args) {
        // Returns the first argument, in the order given, that is non-null and an instance of lis.
        // Putting the preferred target first decides which one wins.
        for (Object chk : args) {
            if (chk != null && lis.isInstance(chk)) {
                return (T) chk;
            }
        }
        return null;
    }

    /**
     * Finds listener from list of args. Returns first non-null
     * @deprecated if you have chance to avoid this approach - avoid it.
     * @param args - list of args, must contain listener
     * @return corresponding listener
     */
    @Deprecated
    public static <T> T firstNonNull(Object... args) {
        // Returns the first non-null argument without checking its type. A mismatch shows up as
        // ClassCastException where the caller assigns the result.
        for (Object chk : args) {
            if (chk != null) {
                return (T) chk;
            }
        }
        throw new IllegalArgumentException("Cannot find listener.");
    }

    /**
     * Findes view by id. Avoids checked warnings at call site
     * @param parent -  parent to scan in
     * @param id - id of the view
     * @return corresponding view
     */
    public static <T extends View> T findViewById(View parent, int id) {
        // The view type is inferred from the caller's assignment.
        return parent.findViewById(id);
    }

    public static <T extends View> T findViewTyped(View parent, Class<T> theClass, int id) {
        return parent.findViewById(id);
    }

    public static <T extends View> T findActivityView(Activity owner, int id) {
        // An unchecked cast: a view of another type fails where the result is assigned.
        return (T) owner.findViewById(id);
    }

    public static <T extends View> T findActivityViewTyped(Activity owner, Class<T> clazz, int id) {
        return owner.findViewById(id);
    }

    public static <T extends android.support.v4.app.Fragment> T findSupportFragmentByTagOf(FragmentManager fragmentManager,
                                                                                    String tag) {
        // An unchecked cast of the tagged fragment; null when no fragment has that tag.
        return (T) fragmentManager.findFragmentByTag(tag);
    }

    public static void ignore(boolean sure) { /* ignores parameter */ }

    public static <T extends View> T inflateView(Context context, int layoutId) {
        // With a null root, the inflated root's layout_ parameters are not turned into
        // LayoutParams.
        return (T) LayoutInflater.from(context).inflate(layoutId, null);
    }

    public static <T extends View> T inflateViewInGroup(Context context, int layoutId, ViewGroup parent) {
        // The parent only supplies LayoutParams for the root; attachToRoot is false, so the view
        // is not added to it.
        return (T) LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    public static <T extends Serializable> T getSerializableExtra(Intent intent, String name) {
        return (T) intent.getSerializableExtra(name);
    }

    public static <T extends Serializable> T getSerializable(Bundle bundle, String name) {
        return (T) bundle.getSerializable(name);
    }

    public static <T> T requireFirstNonNull(T... others) {
        // Returns the first non-null argument and throws IllegalArgumentException when every
        // argument is null.
        for (T other : others) {
            if (other != null) return other;
        }
        throw new IllegalArgumentException("No null objects");
    }

    public static int boolToInt(boolean result) {
        return result ? 1 : 0;
    }

    public static int toVisibility(boolean show) {
        // Hidden views are GONE, not INVISIBLE, so they take no space in the layout.
        return show ? View.VISIBLE : View.GONE;
    }

    public static boolean isInRangeInclusive(int what, int lo, int hi) {
        // Both ends count, e.g. (5, 5, 10) is true.
        return what >= lo && what <= hi;
    }

    public static boolean isInRangeExclusive(int what, int lo, int hi) {
        // Neither end counts, e.g. (5, 5, 10) is false and (6, 5, 10) is true.
        return what > lo && what < hi;
    }

    public static boolean isWithinRangeInclusive(int what, int lo, int hi) {
        // Like isInRangeInclusive, but it also rejects negative values, e.g. (-1, -5, 10) is
        // false.
        return what >= lo && (what >= 0 && what <= hi);
    }

    public static String boolToString(boolean b) {
        return b ? "true" : "false";
    }

    public static boolean isNonZero(int i) {
        return i != 0;
    }

}
