// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Chooses what each renderer plays, and tells the player when its choice may have changed.
 */
public abstract class TrackSelector {

    public interface InvalidationListener {

        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    /**
     * Called by the player that uses this selector. (ExoPlayer's init also takes a
     * BandwidthMeter.)
     */
    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the player for the media's track groups. (ExoPlayer's selectTracks also takes the
     * renderers' capabilities and the period, and answers a TrackSelectorResult.)
     */
    public abstract TrackSelectionArray selectTracks(TrackGroupArray trackGroups);

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }
}
