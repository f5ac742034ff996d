// Stand-in for ExoPlayer 2, which no registry serves: a plain player that keeps what it is
// given to play and its play/stop state; it decodes nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private MediaSource mediaSource;
    private boolean playWhenReady;

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    /** What prepare was given, until stop or release. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void stop() {
        mediaSource = null;
    }

    public void release() {
        mediaSource = null;
    }
}
