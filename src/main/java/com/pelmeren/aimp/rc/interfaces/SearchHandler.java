/*
 * Handles a chosen search result given by its type and id.
 */
package com.pelmeren.aimp.rc.interfaces;

public interface SearchHandler {
    void handleSearchSelection(int type, int id);
}
