// Stand-in for ExoPlayer 2.8/2.9's ExoPlayer interface, not the library: only the listener name the app uses.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
    interface EventListener extends Player.EventListener {}
}
