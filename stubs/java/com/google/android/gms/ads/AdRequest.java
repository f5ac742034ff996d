// Stand-in for AdMob (play-services-ads), which no registry serves. There is no ad server: every
// load ends in a no-fill failure, delivered on the main thread as the real SDK delivers its
// callbacks.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Location location;

    private AdRequest(Builder builder) {
        location = builder.location;
    }

    static void noFill(Runnable failure) {
        new Handler(Looper.getMainLooper()).post(failure);
    }

    public static final class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
