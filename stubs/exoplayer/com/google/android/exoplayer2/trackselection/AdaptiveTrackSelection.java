// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.trackselection;

/**
 * Only its Factory is used.
 */
public class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        public Factory() {
        }
    }
}
