/*
 * Posts ScreenStateChangedEvent for personal_account as true on initialize and as false on
 * prepareToDestroy, and posts HidePersonalAccountEvent on close.
 */
package com.symelia.ott.personalaccount

import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.HidePersonalAccountEvent
import com.symelia.ott.events.ScreenStateChangedEvent

class PersonalAccountPresenter(private val view: PersonalAccountFragment) : BasePresenter() {
    override fun initialize() {
        super.initialize()
        postEvent(ScreenStateChangedEvent("personal_account", true))
    }


    override fun prepareToDestroy() {
        // Once isDestroyed is set, a repeat call posts no second false event.
        if (isDestroyed)
            return

        postEvent(ScreenStateChangedEvent("personal_account", false))
        super.prepareToDestroy()
    }


    fun close() {
        postEvent(HidePersonalAccountEvent())
    }
}
