// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gives each enabled renderer its first track group, or the group a selection override names
 * for that renderer's track groups.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    private Parameters parameters = new ParametersBuilder().build();

    public DefaultTrackSelector(Context context, TrackSelection.Factory trackSelectionFactory) {
    }

    /**
     * The player selects again with the new parameters.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        invalidate();
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    public Parameters getParameters() {
        return parameters;
    }

    @Override
    protected TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo) {
        TrackSelection[] selections = new TrackSelection[mappedTrackInfo.getRendererCount()];
        for (int i = 0; i < selections.length; i++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            if (parameters.rendererDisabledFlags.contains(i) || groups.length == 0) {
                continue;
            }
            SelectionOverride override = parameters.getSelectionOverride(i, groups);
            // An override naming no group of the renderer leaves it on its first group.
            final TrackGroup group = groups.get(override != null && override.groupIndex < groups.length ? override.groupIndex : 0);
            selections[i] = () -> group;
        }
        return selections;
    }

    /**
     * Immutable; change it through buildUpon().
     */
    public static final class Parameters {

        // Per renderer: the renderer's track groups and the override chosen for them.
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
        private final Set<Integer> rendererDisabledFlags;

        private Parameters(Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides,
                           Set<Integer> rendererDisabledFlags) {
            this.selectionOverrides = selectionOverrides;
            this.rendererDisabledFlags = rendererDisabledFlags;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }

        /**
         * Returns the override for the renderer's track groups, or null.
         */
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides != null ? overrides.get(groups) : null;
        }
    }

    public static final class ParametersBuilder {

        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();
        private final Set<Integer> rendererDisabledFlags = new HashSet<>();

        private ParametersBuilder() {
        }

        private ParametersBuilder(Parameters initialValues) {
            copyOverrides(initialValues.selectionOverrides, selectionOverrides);
            rendererDisabledFlags.addAll(initialValues.rendererDisabledFlags);
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                rendererDisabledFlags.add(rendererIndex);
            } else {
                rendererDisabledFlags.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        private Parameters build() {
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<>();
            copyOverrides(selectionOverrides, overrides);
            return new Parameters(overrides, new HashSet<>(rendererDisabledFlags));
        }

        private static void copyOverrides(Map<Integer, Map<TrackGroupArray, SelectionOverride>> from,
                                          Map<Integer, Map<TrackGroupArray, SelectionOverride>> to) {
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry : from.entrySet()) {
                to.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
        }
    }

    /**
     * Plays track group groupIndex of a renderer's track groups. The stand-in's groups hold one
     * track each, so the tracks, reason and data change nothing.
     */
    public static final class SelectionOverride {

        public final int groupIndex;

        public SelectionOverride(int groupIndex, int[] tracks, int reason, int data) {
            this.groupIndex = groupIndex;
        }
    }
}
