package com.symelia.ott.player

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.MediaSourceEventListener

/**
 * Told by the HLS source which variant is played now; keeps its bitrate in
 * WebPlayerSettings.currentBitrate, which WebPlayer reports in StreamInfoRefreshedEvent.
 */
class MyAdaptiveListener(private val settings: WebPlayerSettings) : MediaSourceEventListener {
    override fun onDownstreamFormatChanged(format: Format) {
        settings.currentBitrate = format.bitrate
    }
}
