/*
 * Key event whose mutable Boolean result starts false; any holder may overwrite it.
 */
package com.symelia.ott.events

class OnVideoKeyEvent(keyCode: Int) : OnKeyEvent(keyCode), ResultEvent<Boolean> {
    override var result: Boolean = false
}
