// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.analytics;

/**
 * Receives analytics events; the stand-in raises none.
 */
public interface AnalyticsListener {
}
