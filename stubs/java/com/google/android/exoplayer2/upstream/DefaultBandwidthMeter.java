// Stand-in for ExoPlayer 2.8/2.9's DefaultBandwidthMeter, not the library: a type only (nothing is measured).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
}
