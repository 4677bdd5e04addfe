// Stand-in for ExoPlayer 2.8/2.9's MappingTrackSelector, not the library. The stand-in player has one
// renderer, index 0, the video renderer, which is mapped the HLS variant groups. selectTracks and init
// are the stand-in's own plumbing with the player: the player hands the groups over and gets the
// format to play, and hears (init's Runnable) when a selection input changes.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
    private volatile MappedTrackInfo currentMappedTrackInfo;
    private Runnable invalidationListener;

    /** Null until the player knows its tracks. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Stand-in only: the player's hook, run when the selection may have changed; null to detach. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Stand-in only: maps the groups to the video renderer; returns the format to play, or null for none. */
    public final Format selectTracks(TrackGroupArray videoTrackGroups) {
        currentMappedTrackInfo = new MappedTrackInfo(videoTrackGroups);
        return selectVideoFormat(videoTrackGroups);
    }

    protected abstract Format selectVideoFormat(TrackGroupArray groups);

    protected final void invalidate() {
        if (invalidationListener != null) invalidationListener.run();
    }

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(TrackGroupArray videoTrackGroups) {
            rendererTrackGroups = new TrackGroupArray[] {videoTrackGroups};
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** Variants of one playlist switch seamlessly. */
        public int getAdaptiveSupport(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            return RendererCapabilities.ADAPTIVE_SEAMLESS;
        }

        /** The stand-in renderer plays (shows nothing of) every variant. */
        public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return RendererCapabilities.FORMAT_HANDLED;
        }
    }
}
