/*
 * Stores the given Int as its decimal string, e.g. 7 becomes "7"; it extends no Event.
 */
package com.symelia.ott.events

class RemoteControlDigitalPressedEvent(digit: Int) {

    val digit: String

    init {
        this.digit = digit.toString()
    }

}
