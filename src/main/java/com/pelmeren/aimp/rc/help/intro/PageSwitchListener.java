/*
 * Lets an intro page ask its host activity to move on, passing a page-specific tag.
 */
package com.pelmeren.aimp.rc.help.intro;

interface PageSwitchListener {
    void switchPage(IntroPageFragment currentPage, int tag);
}
