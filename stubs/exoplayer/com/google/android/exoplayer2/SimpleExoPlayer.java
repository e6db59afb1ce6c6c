// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a ProgressiveMediaSource without decoding it. prepare reads the file's duration and
 * tracks on a loading thread; then the state goes BUFFERING, READY and, at the end, ENDED, and
 * the position follows SystemClock.uptimeMillis() while the player plays. The track selector
 * picks the video track group that is shown. Every callback arrives on the main thread, and
 * listeners get each event in the order they were added.
 */
public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackSelector trackSelector;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    // Events raised while listeners are being told of another wait here, so every listener
    // sees the events in the same order.
    private final ArrayDeque<Runnable> pendingNotifications = new ArrayDeque<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    // The position is positionMs at clockMs and runs on from there while isPlaying().
    private long positionMs;
    private long clockMs;
    private long durationMs = C.TIME_UNSET;
    private boolean mediaLoaded;
    // Counts prepare, stop and release calls, so a load that finishes late is dropped.
    private int loadCount;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private TrackGroup videoGroup;

    // After a load, seek or video track switch: READY once more, then the first frame.
    private final Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            if (playbackState == STATE_BUFFERING) {
                setState(playWhenReady, STATE_READY);
            }
            if (videoGroup != null) {
                for (VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            }
        }
    };

    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            setState(playWhenReady, STATE_ENDED);
        }
    };

    private SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        trackSelector.init(this::onTrackSelectionsInvalidated);
    }

    public static final class Builder {

        private final Context context;
        private TrackSelector trackSelector;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(trackSelector != null ? trackSelector
                    : new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory()));
        }
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /**
     * The stand-in reports no analytics events.
     */
    public void addAnalyticsListener(AnalyticsListener listener) {
    }

    /**
     * The stand-in plays no sound, so there is no audio focus to handle.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    /**
     * Replaces the current media. The state goes to BUFFERING at once; the loaded media then
     * reports its tracks, READY and its first frame, or a failure reports onPlayerError and IDLE.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final ProgressiveMediaSource source = (ProgressiveMediaSource) mediaSource;
        final int load = ++loadCount;
        handler.removeCallbacks(renderTask);
        mediaLoaded = false;
        durationMs = C.TIME_UNSET;
        trackGroups = TrackGroupArray.EMPTY;
        if (resetPosition) {
            positionMs = 0;
        }
        setState(playWhenReady, STATE_BUFFERING);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    source.load();
                    handler.post(() -> {
                        if (load == loadCount) {
                            onLoaded(source);
                        }
                    });
                } catch (Exception e) {
                    final IOException cause = e instanceof IOException ? (IOException) e : new IOException(e);
                    handler.post(() -> {
                        if (load == loadCount) {
                            onLoadError(cause);
                        }
                    });
                }
            }
        }, "ExoPlayer:Loader").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady;
    }

    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    /**
     * Before the media is loaded this only sets the start position. Afterwards it goes through
     * BUFFERING to READY and renders a first frame again; a seek to the current position while
     * READY does nothing.
     */
    public void seekTo(int windowIndex, long positionMs) {
        long target = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        if (mediaLoaded && playbackState == STATE_READY && target == getCurrentPosition()) {
            return;
        }
        this.positionMs = target;
        clockMs = SystemClock.uptimeMillis();
        if (mediaLoaded) {
            setState(playWhenReady, STATE_BUFFERING);
            handler.removeCallbacks(renderTask);
            handler.post(renderTask);
        }
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        long position = positionMs + SystemClock.uptimeMillis() - clockMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /**
     * One group per track of the file, in the file's order.
     */
    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    /**
     * One entry per renderer (video, audio); the video entry's group is the one shown.
     */
    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    public void stop() {
        loadCount++;
        handler.removeCallbacks(renderTask);
        mediaLoaded = false;
        setState(playWhenReady, STATE_IDLE);
    }

    /**
     * Nothing is reported after this.
     */
    public void release() {
        loadCount++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListeners.clear();
        mediaLoaded = false;
        playbackState = STATE_IDLE;
    }

    private void onLoaded(ProgressiveMediaSource source) {
        mediaLoaded = true;
        durationMs = source.getDurationMs();
        trackGroups = source.getTrackGroups();
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        selectTracks();
        final TrackGroupArray groups = trackGroups;
        final TrackSelectionArray selections = trackSelections;
        notifyListeners(() -> invokeAll(listener -> listener.onTracksChanged(groups, selections)));
        renderTask.run();
    }

    private void onLoadError(IOException cause) {
        final ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
        notifyListeners(() -> invokeAll(listener -> listener.onPlayerError(error)));
        setState(playWhenReady, STATE_IDLE);
    }

    private void onTrackSelectionsInvalidated() {
        if (!mediaLoaded) {
            return;
        }
        TrackGroup shownGroup = videoGroup;
        selectTracks();
        if (videoGroup != shownGroup) {
            final TrackGroupArray groups = trackGroups;
            final TrackSelectionArray selections = trackSelections;
            notifyListeners(() -> invokeAll(listener -> listener.onTracksChanged(groups, selections)));
            handler.removeCallbacks(renderTask);
            handler.post(renderTask);
        }
    }

    private void selectTracks() {
        trackSelections = trackSelector.selectTracks(trackGroups);
        videoGroup = null;
        for (int i = 0; i < trackSelections.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            if (selection != null && selection.getTrackGroup().trackType == C.TRACK_TYPE_VIDEO) {
                videoGroup = selection.getTrackGroup();
            }
        }
    }

    /**
     * Updates the state first, then tells the listeners, so that isPlaying() and
     * getCurrentPosition() already answer for the new state inside the callbacks.
     */
    private void setState(final boolean newPlayWhenReady, final int newState) {
        positionMs = getCurrentPosition();
        clockMs = SystemClock.uptimeMillis();
        final boolean wasPlaying = isPlaying();
        final boolean changed = newPlayWhenReady != playWhenReady || newState != playbackState;
        playWhenReady = newPlayWhenReady;
        playbackState = newState;
        final boolean playing = isPlaying();

        handler.removeCallbacks(endTask);
        if (playing && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endTask, durationMs - positionMs);
        }

        notifyListeners(() -> {
            if (changed) {
                invokeAll(listener -> listener.onPlayerStateChanged(newPlayWhenReady, newState));
            }
            if (playing != wasPlaying) {
                invokeAll(listener -> listener.onIsPlayingChanged(playing));
            }
        });
    }

    /**
     * Runs the notification now, or after the ones already running or waiting.
     */
    private void notifyListeners(Runnable notification) {
        boolean idle = pendingNotifications.isEmpty();
        pendingNotifications.addLast(notification);
        if (!idle) {
            return;
        }
        while (!pendingNotifications.isEmpty()) {
            pendingNotifications.peekFirst().run();
            pendingNotifications.removeFirst();
        }
    }

    private void invokeAll(ListenerInvocation invocation) {
        for (Player.EventListener listener : listeners) {
            invocation.invokeListener(listener);
        }
    }

    private interface ListenerInvocation {
        void invokeListener(Player.EventListener listener);
    }
}
