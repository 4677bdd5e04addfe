// Stand-in for ExoPlayer 2.8/2.9's ExoPlaybackException, not the library: the error the stand-in
// player reports when its media source cannot be loaded (the cause is the load's IOException).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
