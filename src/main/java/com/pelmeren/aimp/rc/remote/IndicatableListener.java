/*
 * A result listener that turns an Indicatable's refresh indicator on when constructed and off in
 * onFinish, holding it only weakly so the listener does not keep it from garbage collection.
 */
package com.pelmeren.aimp.rc.remote;

import android.content.Context;

import com.pelmeren.aimp.rc.interfaces.Indicatable;

import java.lang.ref.WeakReference;

public class IndicatableListener<T> extends OnResultListener<T> {

    private WeakReference<Indicatable> mWeakIndicatable;

    public IndicatableListener(Indicatable indicatable) {
        // When the indicatable is itself a Context it doubles as the listener's context; otherwise
        // null is passed.
        this(indicatable, (indicatable instanceof Context) ? (Context) indicatable : null);
    }

    public IndicatableListener(Indicatable indicatable, Context context) {
        super(context, null);
        if (indicatable != null) {
            mWeakIndicatable = new WeakReference<>(indicatable);
            indicate(true);
        }
    }

    private void indicate(boolean state) {
        // The field is null when no indicatable was given, and get() returns null once it has been
        // collected; either way nothing is updated.
        Indicatable indicatable = mWeakIndicatable != null ? mWeakIndicatable.get() : null;
        if (indicatable != null) {
            indicatable.setRefreshing(state);
        }
    }

    @Override
    public void onFinish(T object) {
        indicate(false);
    }
}
