/*
 * A genre's channel list that remembers the current index and the one selected before it.
 */
package com.symelia.ott.models

import java.util.ArrayList

class ChannelsList : ArrayList<Channel> {
    var genre: String? = ""


    var currentChannelNumber: Int = 0
        set(value) {
            // Each assignment moves the old index into previousChannelNumber, so setting 3 and
            // then 7 leaves previous at 3 and current at 7.
            previousChannelNumber = field
            field = value
        }
    var previousChannelNumber: Int = 0

    val currentChannel: Channel?
        get() = if (currentChannelNumber > -1) get(currentChannelNumber) else null

    constructor(genre: String?) {
        this.genre = genre
        // The setter copies the old 0 into previous, so the next line resets it to -1.
        currentChannelNumber = -1
        previousChannelNumber = -1
    }

    override fun toString(): String {
        return "Genre: " + genre + super.toString()
    }
}
