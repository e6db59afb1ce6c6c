// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.mediacodec;

/**
 * Queries the device's decoders. The stand-in queries none, so nothing here is ever thrown.
 */
public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    public static class DecoderQueryException extends Exception {

        private DecoderQueryException(Throwable cause) {
            super(cause);
        }
    }
}
