// Stand-in for ExoPlayer 2.8/2.9's DefaultLoadControl, not the library: a type only (the stand-in buffers nothing).
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
