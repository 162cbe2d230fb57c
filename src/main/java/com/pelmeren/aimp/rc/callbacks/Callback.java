/*
 * Generic single-method consumer that receives one value of type T.
 */
package com.pelmeren.aimp.rc.callbacks;

public interface Callback<T> {
    void accept(T value);
}
