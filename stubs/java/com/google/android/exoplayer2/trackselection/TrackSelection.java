// Stand-in for ExoPlayer 2.8/2.9's TrackSelection, not the library: only the Factory type the app passes around.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
