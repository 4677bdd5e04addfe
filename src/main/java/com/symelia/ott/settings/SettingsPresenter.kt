/*
 * Drives the settings screen: it posts screen-state events when opened and destroyed, and keeps a
 * bitrate in a shared companion field that saveAndClose writes back to Settings.
 */
package com.symelia.ott.settings

import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.HideSettingsEvent
import com.symelia.ott.events.ScreenStateChangedEvent

class SettingsPresenter : BasePresenter {
    private val view: SettingsFragment

    constructor(view: SettingsFragment) {
        this.view = view
        // Resets the shared bitrate to the stored value each time a presenter is built, so edits
        // that were never saved are dropped.
        bitrate = Settings.bitrate
    }

    override fun initialize() {
        super.initialize()
        postEvent(ScreenStateChangedEvent("settings", true))
    }

    override fun prepareToDestroy() {
        if (isDestroyed) return
        postEvent(ScreenStateChangedEvent("settings", false))
        super.prepareToDestroy()
    }

    fun saveAndClose() {
        Settings.bitrate = bitrate
        Settings.save()
        close()
    }

    fun close() {
        // The flag tells listeners whether no miniToken is stored.
        postEvent(HideSettingsEvent(Settings.miniToken == null))
    }

    companion object {
        var bitrate = Settings.bitrate
    }
}
