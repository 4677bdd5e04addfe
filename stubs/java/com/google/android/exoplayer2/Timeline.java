// Stand-in for ExoPlayer 2.8/2.9's Timeline, not the library: what the stand-in media source
// hands the player once loaded, a single window's duration and its video variants.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;

public final class Timeline {
    /** Duration of a stream with no known end (a live playlist), as the player reports it. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    final long durationMs;
    final TrackGroupArray trackGroups;

    public Timeline(long durationMs, TrackGroupArray trackGroups) {
        this.durationMs = durationMs;
        this.trackGroups = trackGroups;
    }
}
