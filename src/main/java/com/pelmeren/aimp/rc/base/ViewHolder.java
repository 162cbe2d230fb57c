/*
 * Empty marker interface bounding the holder type of ViewHolderAdapter.
 */
package com.pelmeren.aimp.rc.base;

public interface ViewHolder {

}
