// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.mediacodec;

/**
 * A decoder, named by its codec name.
 */
public final class MediaCodecInfo {

    public final String name;

    private MediaCodecInfo(String name) {
        this.name = name;
    }
}
