// Stand-in for ExoPlayer 2.8/2.9's DataSource, not the library: reduced to opening a stream on a Uri,
// which is all the stand-in HLS source reads (its playlists).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    /** The caller closes the stream. */
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
