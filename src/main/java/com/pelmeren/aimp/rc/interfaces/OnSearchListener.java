/*
 * Callback that receives a search pick as a type code and an id.
 */
package com.pelmeren.aimp.rc.interfaces;

public interface OnSearchListener {
    void onSearch(int type, int id);
}
