// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2;

/**
 * Called by PlayerView's controller to retry or start playback.
 */
public interface PlaybackPreparer {

    void preparePlayback();
}
