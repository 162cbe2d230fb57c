// Stand-in for the Crashlytics crash reporter. It sends nothing anywhere: logs and exceptions are
// accepted and dropped.
package com.crashlytics.android;

public class Crashlytics {
    private Crashlytics() {
    }

    public static void log(String msg) {
    }

    public static void logException(Throwable throwable) {
    }
}
