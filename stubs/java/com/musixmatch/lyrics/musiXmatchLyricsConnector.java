// Stand-in for the lyrics app's plugin connector (it binds to a service of a separate lyrics app,
// which is not available here). It answers as if that app is not installed: nothing is ever bound
// and no lyrics screen is started.
package com.musixmatch.lyrics;

import android.content.Context;

public class musiXmatchLyricsConnector {

    public musiXmatchLyricsConnector(Context context) {
    }

    public void setTestMode(boolean testMode) {
    }

    public boolean getIsLyricsPluginInstalled() {
        return false;
    }

    public boolean getIsBound() {
        return false;
    }

    public void doBindService() {
    }

    public void doUnbindService() {
    }

    public void startLyricsActivity(String artist, String title) {
    }
}
