// Stand-in for ExoPlayer 2, which no registry serves: a plain player that keeps what it is
// given to play and its play/stop state; it decodes nothing.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** An HLS stream, read from its m3u8 playlist. */
public final class HlsMediaSource extends MediaSource {
    private HlsMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri);
        }
    }
}
