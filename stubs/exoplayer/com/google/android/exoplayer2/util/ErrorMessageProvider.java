// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.util;

import android.util.Pair;

/**
 * Turns a playback error into a message for PlayerView: an error code and the text.
 */
public interface ErrorMessageProvider<T extends Throwable> {

    Pair<Integer, String> getErrorMessage(T throwable);
}
