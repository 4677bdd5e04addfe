// Stand-in for ExoPlayer 2.8/2.9's DefaultTrackSelector, not the library. It picks the video variant:
// with a SelectionOverride for renderer 0 and these groups, among the override's tracks, else among
// all, the highest bitrate not above maxVideoBitrate, or the lowest if none fits (a variant with no
// bitrate always fits); none when renderer 0 is disabled. Setting parameters re-selects at once.
// The TrackSelection.Factory is not used (nothing measures bandwidth).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {
    private volatile Parameters parameters = new Parameters(Integer.MAX_VALUE, new HashMap<>(), new HashSet<>());

    /**
     * The factory is dropped here: this stub picks one fixed format itself. The library instead
     * uses the factory to build the renderer's track selection, adaptive or not.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * This stub stores any value, including null, and always calls invalidate(). The library
     * rejects null and invalidates only when the new parameters differ from the old ones.
     * Parameters here also has no equals method.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        invalidate();
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public void setRendererDisabled(int rendererIndex, boolean disabled) {
        setParameters(buildUponParameters().setRendererDisabled(rendererIndex, disabled).build());
    }

    public boolean getRendererDisabled(int rendererIndex) {
        return parameters.disabledRenderers.contains(rendererIndex);
    }

    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        setParameters(buildUponParameters().setSelectionOverride(rendererIndex, groups, override).build());
    }

    public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = parameters.selectionOverrides.get(rendererIndex);
        return overrides == null ? null : overrides.get(groups);
    }

    public void clearSelectionOverrides(int rendererIndex) {
        setParameters(buildUponParameters().clearSelectionOverrides(rendererIndex).build());
    }

    @Override
    protected Format selectVideoFormat(TrackGroupArray groups) {
        if (getRendererDisabled(0)) return null;
        SelectionOverride override = getSelectionOverride(0, groups);
        int max = parameters.maxVideoBitrate;
        Format best = null; // highest bitrate within max
        Format lowest = null;
        for (int i = 0; i < groups.length; i++) {
            if (override != null && override.groupIndex != i) continue;
            for (int j = 0; j < groups.get(i).length; j++) {
                if (override != null && !override.containsTrack(j)) continue;
                Format f = groups.get(i).getFormat(j);
                if (f.bitrate <= max && (best == null || f.bitrate > best.bitrate)) best = f;
                if (lowest == null || f.bitrate < lowest.bitrate) lowest = f;
            }
        }
        return best != null ? best : lowest;
    }

    /** Change it through buildUponParameters(). */
    public static final class Parameters {
        public final int maxVideoBitrate;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
        private final Set<Integer> disabledRenderers;

        private Parameters(int maxVideoBitrate, Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides,
                           Set<Integer> disabledRenderers) {
            this.maxVideoBitrate = maxVideoBitrate;
            this.selectionOverrides = selectionOverrides;
            this.disabledRenderers = disabledRenderers;
        }
    }

    public static final class ParametersBuilder {
        private int maxVideoBitrate;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();
        private final Set<Integer> disabledRenderers;

        private ParametersBuilder(Parameters from) {
            maxVideoBitrate = from.maxVideoBitrate;
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : from.selectionOverrides.entrySet())
                selectionOverrides.put(e.getKey(), new HashMap<>(e.getValue()));
            disabledRenderers = new HashSet<>(from.disabledRenderers);
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) disabledRenderers.add(rendererIndex);
            else disabledRenderers.remove(rendererIndex);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) selectionOverrides.put(rendererIndex, overrides = new HashMap<>());
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(maxVideoBitrate, selectionOverrides, disabledRenderers);
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        private final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
        }

        public boolean containsTrack(int track) {
            for (int t : tracks) if (t == track) return true;
            return false;
        }
    }
}
