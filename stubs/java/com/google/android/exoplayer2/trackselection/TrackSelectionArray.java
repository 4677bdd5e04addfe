// Stand-in for ExoPlayer 2.8/2.9's TrackSelectionArray, not the library: a type only, handed empty
// to onTracksChanged.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
