// Stand-in for ExoPlayer 2.8/2.9's Format, not the library: one HLS variant's BANDWIDTH and
// RESOLUTION (-1 where the playlist gives none). No codecs, no sample data.
package com.google.android.exoplayer2;

public final class Format {
    public final int bitrate;
    public final int width;
    public final int height;

    public Format(int bitrate, int width, int height) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Format)) return false;
        Format f = (Format) o;
        return bitrate == f.bitrate && width == f.width && height == f.height;
    }

    @Override
    public int hashCode() {
        return (bitrate * 31 + width) * 31 + height;
    }
}
