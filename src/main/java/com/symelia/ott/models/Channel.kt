/*
 * Holds one TV channel's identity, display data, EPG and playback state, and builds the URL the
 * player should open. The url property switches from the plain stream URL to a catchup URL once
 * enableCatchUp succeeds, and switches back after disableCatchUp. Equality and hashing depend on
 * id alone.
 */
package com.symelia.ott.models

import android.graphics.Bitmap
import com.symelia.ott.Config
import com.symelia.ott.player.AspectRatio
import java.util.Locale

class Channel(
        val id: Int,
        override val name: String,
        private val channelUrl: String,
        val iconURL: String
) : VideoStream {


    var number: Int = 0
    var genre: String = ""
    var isRadio: Boolean = false
    var isFavorite: Boolean = false
    var icon: Bitmap? = null
    var mosaicPreview: Bitmap? = null
    override var aspectRatio: AspectRatio = AspectRatio.RATIO_AUTO

    var isCurrent: Boolean = false
    var hasEPG: Boolean = false
    var epgStorageTime: Long = 0
    val epg = EPG(id)
    var isCatchupable: Boolean = false
    var isHD: Boolean = false
    var isCamera: Boolean = false
    var catchupProgram: TVProgram? = null
        private set
    var isCatchupEnabled = false
        private set

    var allowSwipping: String? = null

    /**
     * This is computed on each read, so it always follows the current catchup flag and program.
     */
    override val url: String
        get() {
            return if (isCatchupEnabled) {
                createCatchupUrl()
            } else {
                channelUrl
            }
        }

    val backgroundUrl: String
        get() = Config.Api.SERVER_ADDRESS_NEW + String.format("?getchannelposter=%d", id)


    constructor(id: Int, name: String, url: String, iconURL: String, genre: String, allowSwipping: String?) : this(id, name, url, iconURL) {
        this.genre = genre
        this.allowSwipping = allowSwipping
    }

    /**
     * Cycles through AspectRatio in declaration order and wraps around. With three values, ordinal
     * 2 goes back to 0.
     */
    override fun changeAspectRatio() {
        if (aspectRatio.ordinal < AspectRatio.values().size - 1) {
            this.aspectRatio = AspectRatio.values()[this.aspectRatio.ordinal + 1]
        } else {
            this.aspectRatio = AspectRatio.values()[0]
        }
    }

    override fun toString(): String {
        return String.format(Locale.getDefault(), "id: %3d, has EPG: %5b, name: %s", id, hasEPG, name)
    }

    /**
     * Does nothing on channels where isCatchupable is false, so url stays the live stream.
     */
    fun enableCatchUp(program: TVProgram) {
        if (isCatchupable) {
            isCatchupEnabled = true
            catchupProgram = program
        }
    }

    /**
     * catchupProgram is kept, and code that reads it, such as the highlight check, also tests
     * isCatchupEnabled.
     */
    fun disableCatchUp() {
        isCatchupEnabled = false
    }

    private fun createCatchupUrl(): String {
        // Fills the catchup template with the stream URL and the program's start and end times. A
        // null catchupProgram passes null for both times.
        return java.lang.String.format(Config.Api.REQUEST_PARAM_CATCHUP_URL, channelUrl, catchupProgram?.timeStart, catchupProgram?.timeEnd)
    }

    /**
     * Two channels are equal when their ids match, whatever their names or URLs, which agrees with
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this === other) {
            return true
        }
        return if (other is Channel) {
            this.id == other.id
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return this.id
    }
}
