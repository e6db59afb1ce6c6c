// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

/**
 * Shows the player. The stand-in decodes no video, so the picture is a black background. When
 * the player fails, the view asks the ErrorMessageProvider for the message after the player's
 * other listeners have been told of the error and of the IDLE state that follows it.
 */
public class PlayerView extends FrameLayout {

    private final ComponentListener componentListener = new ComponentListener();

    private Player player;
    private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;
    private ExoPlaybackException pendingError;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * A player once shown must be released before another one is set.
     */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        this.player = player;
        pendingError = null;
        if (player != null) {
            player.addListener(componentListener);
        }
    }

    public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider) {
        this.errorMessageProvider = errorMessageProvider;
    }

    /**
     * The stand-in has no controller, so there is nothing to show or hide.
     */
    public void setUseController(boolean useController) {
    }

    /**
     * Used only by the controller, which the stand-in does not have.
     */
    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
    }

    private final class ComponentListener implements Player.EventListener {

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            pendingError = error;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (pendingError != null && errorMessageProvider != null) {
                ExoPlaybackException error = pendingError;
                pendingError = null;
                errorMessageProvider.getErrorMessage(error);
            }
        }
    }
}
