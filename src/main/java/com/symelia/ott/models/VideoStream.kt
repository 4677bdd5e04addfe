package com.symelia.ott.models

import com.symelia.ott.player.AspectRatio

/**
 * The contract for a playable stream: a display name, a url, and an aspect ratio that
 * changeAspectRatio advances.
 */
interface VideoStream {

    val name: String

    val url: String

    val aspectRatio: AspectRatio

    fun changeAspectRatio()
}
