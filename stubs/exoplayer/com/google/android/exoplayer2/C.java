// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2;

/**
 * Constants shared by the stand-in's classes.
 */
public final class C {

    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** A length that is not known. */
    public static final int LENGTH_UNSET = -1;

    /** DataSource.read's answer at the end of the input. */
    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;

    private C() {
    }
}
