// Stand-in for ExoPlayer 2, which no registry serves: a plain player that keeps what it is
// given to play and its play/stop state; it decodes nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** A progressive file, such as an mp4. */
public final class ExtractorMediaSource extends MediaSource {
    private ExtractorMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
