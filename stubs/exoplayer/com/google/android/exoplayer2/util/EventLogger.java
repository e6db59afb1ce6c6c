// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Logs player events in ExoPlayer; the stand-in reports no analytics events, so it logs
 * nothing.
 */
public class EventLogger implements AnalyticsListener {

    public EventLogger(MappingTrackSelector trackSelector) {
    }
}
