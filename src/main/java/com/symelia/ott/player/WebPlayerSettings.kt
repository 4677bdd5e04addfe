/*
 * Holds the stream bitrate that WebPlayer's info broadcast reports.
 */
package com.symelia.ott.player

class WebPlayerSettings {
    var currentBitrate = 300000
}
