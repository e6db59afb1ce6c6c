// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.source;

/**
 * Media the player can prepare. The stand-in's only kind is ProgressiveMediaSource.
 */
public interface MediaSource {
}
