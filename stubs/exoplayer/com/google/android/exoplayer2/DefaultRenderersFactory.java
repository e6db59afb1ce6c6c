// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * The default renderers: one video and one audio renderer (see MappingTrackSelector).
 */
public class DefaultRenderersFactory implements RenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }

    /**
     * There are no extension renderers in the stand-in, so the mode changes nothing.
     */
    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        return this;
    }
}
