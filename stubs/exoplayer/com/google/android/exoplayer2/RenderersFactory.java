// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2;

/**
 * Builds the player's renderers. The stand-in renders nothing, so this only names the type.
 */
public interface RenderersFactory {
}
