package com.pelmeren.aimp.rc.intro;

interface PageNavigator {

    /**
     * action is page-specific; IntroActivity reads it only for page 3 (0 scan, 1 manual, 2 skip).
     */
    void navigate(IntroPage page, int action);

}
