// Stand-in for ExoPlayer 2.8/2.9's TransferListener, not the library: a type only (no transfer is reported).
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
