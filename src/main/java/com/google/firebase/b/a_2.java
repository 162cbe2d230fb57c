/*
 * Contract for requesting a g of n, optionally forcing a refresh.
 */
package com.google.firebase.b;

import com.google.android.gms.e.g;
import com.google.firebase.auth.n;

public interface a_2 {
    g<n> a(boolean forceRefresh);
}
