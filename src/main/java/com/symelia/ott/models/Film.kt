/*
 * A multi-episode video where position picks which entry of streams is played. The url, the
 * episode label and the track-navigation checks are all derived from it.
 */
package com.symelia.ott.models

import com.symelia.ott.player.AspectRatio
import java.util.Locale

class Film(
    override val name: String,
    val streams: ArrayList<String>,
    var position: Int,
    val returnUrl: String,
) : VideoStream {

    override var aspectRatio: AspectRatio = AspectRatio.RATIO_AUTO
        private set

    override val url: String
        get() = streams[position]

    /**
     * The label number is 1-based: position 2 shows 3.
     */
    val episode: String
        get() = String.format(Locale.getDefault(), "Серия %d", position + 1)

    val episodesCount: Int
        get() = streams.size

    override fun changeAspectRatio() {
        // Cycles through the AspectRatio values in declaration order, wrapping from the last back
        // to the first.
        if (aspectRatio.ordinal < AspectRatio.values().size - 1) {
            aspectRatio = AspectRatio.values()[aspectRatio.ordinal + 1]
        } else {
            aspectRatio = AspectRatio.values()[0]
        }
    }

    fun hasNextTrack(): Boolean {
        // With 3 streams, this is true only at positions 0 and 1.
        return position < streams.size - 1
    }

    fun hasPreviousTrack(): Boolean {
        return position > 0
    }

    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("Position : ").append(position).append("\n")
        for (url in streams) {
            stringBuilder.append(url).append("\n")
        }
        return stringBuilder.toString()
    }
}
