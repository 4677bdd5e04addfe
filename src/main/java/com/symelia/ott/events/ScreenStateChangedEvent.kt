/*
 * Event pairing a String tag with a visibility flag, both read-only.
 */
package com.symelia.ott.events

class ScreenStateChangedEvent(val tag: String, val isVisible: Boolean) : Event()
