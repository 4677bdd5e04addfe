// Stand-in for ExoPlayer 2.8/2.9's MediaSourceEventListener, not the library: reduced to the one
// event the app uses, the format (HLS variant) now played, told on the source's event Handler.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public interface MediaSourceEventListener {
    void onDownstreamFormatChanged(Format format);
}
