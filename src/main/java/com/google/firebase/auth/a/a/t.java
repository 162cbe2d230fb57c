/*
 * Creates the client object for a connection: the options argument is cast to u and passed, with
 * the context, looper, settings and both callbacks, to a new m.
 */
package com.google.firebase.auth.a.a;

import android.content.Context;
import android.os.Looper;

final class t extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f a(Context context, Looper looper, com.google.android.gms.common.internal.f settings, Object options, com.google.android.gms.common.api.f.a_2 connectionCallbacks, com.google.android.gms.common.api.f.b connectionFailedListener) {
        // Options of any other type fail here with a ClassCastException.
        u authOptions = (u) options;
        return new m(context, looper, settings, authOptions, connectionCallbacks, connectionFailedListener);
    }
}
