// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.mediacodec;

/**
 * A decoding renderer. The stand-in decodes nothing, so nothing here is ever thrown; the
 * exception only gives its fields to the code that inspects renderer errors.
 */
public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {

        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final MediaCodecInfo codecInfo;

        private DecoderInitializationException(String mimeType, boolean secureDecoderRequired, MediaCodecInfo codecInfo) {
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = codecInfo;
        }
    }
}
