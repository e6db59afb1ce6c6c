// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.source;

/**
 * One track of the media file. Two groups are equal only when they are the same object.
 */
public final class TrackGroup {

    /**
     * Stand-in field (a real TrackGroup holds the tracks' Formats): C.TRACK_TYPE_VIDEO for an MP4
     * 'vide' track, C.TRACK_TYPE_AUDIO for 'soun', C.TRACK_TYPE_UNKNOWN for any other.
     */
    public final int trackType;

    TrackGroup(int trackType) {
        this.trackType = trackType;
    }
}
