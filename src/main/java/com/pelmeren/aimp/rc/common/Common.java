/*
 * Shared helper that reacts to an ActivityNotFoundException by showing a long toast saying no app
 * can handle the request.
 */
package com.pelmeren.aimp.rc.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;

public final class Common {

	public static void onActivityNotFound(ActivityNotFoundException e, Context context) {
		// no app found to handle the intent
		Toast.makeText(context, R.string.no_corresponding_activity,
				Toast.LENGTH_LONG).show();
	}
}
