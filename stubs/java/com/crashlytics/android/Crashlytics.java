// Stand-in for Crashlytics, which no registry serves: exceptions go to the log, there is no
// crash-report server.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
