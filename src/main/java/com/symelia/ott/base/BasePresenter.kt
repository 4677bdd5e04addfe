/*
 * Base for presenters that registers each instance on the event bus as soon as it is constructed
 * and unregisters it in prepareToDestroy. The isDestroyed flag makes sure unregister runs only
 * once.
 */
package com.symelia.ott.base

import com.symelia.ott.Bus
import com.symelia.ott.events.Event
import com.symelia.ott.events.ResultEvent
import com.symelia.ott.utils.log

open class BasePresenter {

    protected var isDestroyed: Boolean = false

    init {
        log("Creating -> ${this::class.java.simpleName}")
        Bus.register(this)
    }

    /**
     * Only clears the flag; it does not register with the bus again.
     */
    open fun initialize()  {
        isDestroyed = false
    }

    open fun prepareToDestroy() {
        if(isDestroyed) return
        log("Prepare to destroy -> ${this::class.java.simpleName}")
        Bus.unregister(this)
        isDestroyed = true
    }

    protected fun finalize() {
        log("FINALIZE -> ${this::class.java.simpleName}")
    }

    fun postEvent(event: Event) {
        Bus.post(event)
    }

    protected fun <T, R> postEventWithResult(event: T): R? where T : Event, T: ResultEvent<R> {
        return Bus.postEventWithResult(event)
    }
}
