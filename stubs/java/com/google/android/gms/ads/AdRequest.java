// Stand-in for AdMob (play-services-ads), which no registry serves. There is no ad server: every
// load ends in a no-fill failure, delivered on the main thread as the real SDK delivers its
// callbacks.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    static void noFill(Runnable failure) {
        new Handler(Looper.getMainLooper()).post(failure);
    }

    /** No ad is chosen, so the location targets nothing. */
    public static final class Builder {
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
