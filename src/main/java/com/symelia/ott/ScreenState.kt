/*
 * Tracks which screens are visible by listening for ScreenStateChangedEvent on Bus and setting the
 * flag that matches the event tag. Registration happens in init, so events only reach it after
 * ScreenState is first accessed, and earlier events are missed.
 */
package com.symelia.ott

import com.symelia.ott.events.ScreenStateChangedEvent
import com.squareup.otto.Subscribe

object ScreenState {
    var isMenuScreenVisible: Boolean = false
    var isPersonalAccountVisible: Boolean = false
    var isCinemaScreenVisible: Boolean = false
    var isChannelsScreenVisible: Boolean = false
    var isSettingsScreenVisible: Boolean = false
    var isMosaicVisible: Boolean = false
    var isControlsVisible: Boolean = false

    init {
        Bus.register(this)
    }

    const val PERSONAL_ACCOUNT: String = "personal_account"

    const val MENU: String = "menu"
    const val CHANNELS_LIST: String = "channels"
    const val SEARCH: String = "search"
    const val CINEMA: String = "cinema"
    const val SETTINGS: String = "settings"
    const val MOSAIC: String = "mosaic"
    const val CONTROLS: String = "controls"
    @Subscribe
    fun handleEvent(event: ScreenStateChangedEvent) {
        // Tags without a branch here, such as SEARCH, are ignored; the flags are plain vars, so
        // any code may also set them directly.
        when (event.tag) {
            CINEMA -> isCinemaScreenVisible = event.isVisible
            CHANNELS_LIST -> isChannelsScreenVisible = event.isVisible
            MOSAIC -> isMosaicVisible = event.isVisible
            SETTINGS -> isSettingsScreenVisible = event.isVisible
            PERSONAL_ACCOUNT -> isPersonalAccountVisible = event.isVisible
            CONTROLS -> isControlsVisible = event.isVisible
            MENU -> isMenuScreenVisible = event.isVisible
        }
    }
}
