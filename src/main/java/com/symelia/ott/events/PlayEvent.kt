/*
 * Event whose three nullable fields are filled by whichever constructor is chosen: all three, only
 * videoStream, or none. Fields not passed stay null, and all of them remain writable afterwards.
 */
package com.symelia.ott.events

import com.symelia.ott.models.ChannelsList
import com.symelia.ott.models.VideoStream

class PlayEvent : Event {

    var videoStream: VideoStream? = null
    var channelsList: ChannelsList? = null
    var playlist: List<ChannelsList>? = null

    constructor(videoStream: VideoStream, channelsList: ChannelsList, playlist: List<ChannelsList>) : super() {
        this.videoStream = videoStream
        this.channelsList = channelsList
        this.playlist = playlist
    }

    constructor(videoStream: VideoStream) {
        this.videoStream = videoStream
    }

    constructor()

}
