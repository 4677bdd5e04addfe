package com.symelia.ott.events

/**
 * The size and bitrate of the video that is playing now.
 */
class StreamInfoRefreshedEvent(val width: Int, val height: Int, val bitrate: Int) : Event()
