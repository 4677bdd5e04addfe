// Stand-in for ExoPlayer 2.8/2.9's AdaptiveTrackSelection, not the library: its Factory is a type only.
// Adaptive choice is DefaultTrackSelector's (highest bitrate within the cap); no bandwidth is measured,
// so the factory's arguments are not used.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter, int minDurationForQualityIncreaseMs,
                       int maxDurationForQualityDecreaseMs, int minDurationToRetainAfterDiscardMs,
                       float bandwidthFraction) {
        }
    }
}
