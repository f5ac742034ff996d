// Stand-in for ExoPlayer 2, which no registry serves: a plain player that keeps what it is
// given to play and its play/stop state; it decodes nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

/** What a player is given to play: here, just where it is. */
public abstract class MediaSource {
    private final Uri uri;

    protected MediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
