// Stand-in for ExoPlayer 2.8/2.9's FixedTrackSelection, not the library: its Factory is a type only.
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection {
    private FixedTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
    }
}
