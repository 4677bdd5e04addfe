// Stand-in for ExoPlayer 2.8/2.9's RandomTrackSelection, not the library: its Factory is a type only.
package com.google.android.exoplayer2.trackselection;

public final class RandomTrackSelection {
    private RandomTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
    }
}
