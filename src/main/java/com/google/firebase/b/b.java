/*
 * Wraps one token string set at construction and never changed afterwards, since the field has no
 * setter; equality, hash code and the string form all depend on that token alone.
 */
package com.google.firebase.b;

import com.google.android.gms.common.internal.aa;

public class b {
    private String a;

    public b(String token) {
        this.a = token;
    }

    public String a() {
        return this.a;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test, so it compares unequal.
        if (!(obj instanceof b)) {
            return false;
        } else {
            b other = (b)obj;
            return aa.a(this.a, other.a);
        }
    }

    @Override
    public int hashCode() {
        return aa.a(new Object[]{this.a});
    }

    @Override
    public String toString() {
        return aa.a(this).a("token", this.a).toString();
    }
}
