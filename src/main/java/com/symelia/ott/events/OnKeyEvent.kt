/*
 * Open Event with a read-only integer key code, extended below.
 */
package com.symelia.ott.events

open class OnKeyEvent(val keyCode: Int) : Event()
