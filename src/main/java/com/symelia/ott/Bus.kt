/*
 * Wraps one Otto bus that accepts calls from any thread; postEventWithResult posts an event and
 * returns the result its subscribers filled in.
 */
package com.symelia.ott

import com.symelia.ott.events.Event
import com.symelia.ott.events.ResultEvent
import com.symelia.ott.utils.shouldShowLog
import com.squareup.otto.ThreadEnforcer

object Bus {
    private val bus = com.squareup.otto.Bus(ThreadEnforcer.ANY)

    fun register(obj: Any) {
        bus.register(obj)
    }

    fun unregister(obj: Any) {
        try {
            // Unregistering an object Otto does not know throws IllegalArgumentException; it is
            // caught and printed only when shouldShowLog is set.
            bus.unregister(obj)
        } catch (e: IllegalArgumentException) {
            if (shouldShowLog) {
                e.printStackTrace()
            }
        }
    }

    fun post(event: Event) {
        bus.post(event)
    }

    fun <T, R> postEventWithResult(event: T): R?
            where T : Event, T : ResultEvent<R> {
        post(event)
        return event.result
    }
}
