package com.google.firebase.auth.a.a;

import android.os.IBinder;
import android.os.Parcel;

public final class r extends com.google.android.gms.c.b.a_2 implements q {

    r(IBinder iBinder) {
        super(iBinder, "com.google.firebase.auth.api.internal.IFirebaseAuthService");
    }

    @Override
    public final void a(o callback) {
        Parcel parcel = a();
        com.google.android.gms.c.b.q.a(parcel, callback);
        a(16, parcel);
    }

    @Override
    public final void a(String string, o callback) {
        Parcel parcel = a();
        parcel.writeString(string);
        com.google.android.gms.c.b.q.a(parcel, callback);
        a(1, parcel);
    }
}
