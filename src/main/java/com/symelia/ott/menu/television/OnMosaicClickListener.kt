/*
 * Callback the mosaic uses to report the channel of a clicked tile.
 */
package com.symelia.ott.menu.television

import com.symelia.ott.models.Channel

interface OnMosaicClickListener {
    fun onMosaicItemClick(channel: Channel)
}
