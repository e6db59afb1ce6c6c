// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.video;

/**
 * Video events, delivered on the main thread. The stand-in raises only onRenderedFirstFrame.
 */
public interface VideoListener {

    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    default void onSurfaceSizeChanged(int width, int height) {
    }

    /**
     * After each prepare, seek and video track switch, once the first frame is shown.
     */
    default void onRenderedFirstFrame() {
    }
}
