// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/**
 * The track group a renderer plays.
 */
public interface TrackSelection {

    /**
     * Makes adaptive selections in ExoPlayer; the stand-in's groups hold one track each, so
     * there is nothing to adapt.
     */
    interface Factory {
    }

    TrackGroup getTrackGroup();
}
