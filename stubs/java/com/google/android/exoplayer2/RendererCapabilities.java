// Stand-in for ExoPlayer 2.8/2.9's RendererCapabilities, not the library: the support levels the
// stand-in track info reports (it "handles" every variant and switches between them seamlessly).
package com.google.android.exoplayer2;

public interface RendererCapabilities {
    int FORMAT_HANDLED = 4;
    int ADAPTIVE_NOT_SUPPORTED = 0;
    int ADAPTIVE_SEAMLESS = 16;
}
