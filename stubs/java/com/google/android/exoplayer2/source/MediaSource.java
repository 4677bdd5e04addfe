// Stand-in for ExoPlayer 2.8/2.9's MediaSource, not the library. Besides releaseSource, which the app
// calls, it has what the stand-in player needs: prepareSource (load off the main thread, report on
// the main looper), an error callback, and selectFormat (the player names the variant it plays).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {
    interface SourceInfoRefreshListener {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);

        /** Stand-in only: the source could not be loaded. */
        default void onSourceInfoRefreshError(IOException error) {}
    }

    /** Stand-in only: starts loading; the listener hears once, on the main looper. */
    void prepareSource(SourceInfoRefreshListener listener);

    /** Drops the listener given to prepareSource; any other listener is ignored. */
    void releaseSource(SourceInfoRefreshListener listener);

    /** Stand-in only: the variant now played, reported to the source's MediaSourceEventListener. */
    void selectFormat(Format format);
}
