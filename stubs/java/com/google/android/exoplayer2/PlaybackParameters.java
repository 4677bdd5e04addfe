// Stand-in for ExoPlayer 2.8/2.9's PlaybackParameters, not the library: a type only; the stand-in
// player never changes speed or pitch.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
