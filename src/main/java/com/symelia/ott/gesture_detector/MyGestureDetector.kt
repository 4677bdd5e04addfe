/*
 * Turns raw touches into fling, click and scroll callbacks on an OnGestureListener. ACTION_DOWN
 * records the start point and time. Moves arriving after SCROLL_TIME milliseconds start a scroll
 * once and then report its offset from the start. ACTION_UP ends a running scroll; otherwise the
 * down-to-up distance and angle choose between a fling and a single click. onTouch returns true
 * for every event.
 */
package com.symelia.ott.gesture_detector

import android.view.MotionEvent
import android.view.View

class MyGestureDetector(private val listener: OnGestureListener) : View.OnTouchListener {

    private val pDown = Point()
    private val pUp = Point()
    private var pressDownTime: Long = 0
    /**
     * Set by the first late move and cleared on ACTION_UP, so each onScrollStart is matched by one
     * onScrollEnd.
     */
    private var isGestureScroll: Boolean = false

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pDown.set(event)
                pressDownTime = System.currentTimeMillis()
            }
            MotionEvent.ACTION_MOVE -> {
                val timePressed = System.currentTimeMillis() - pressDownTime
                // Moves within the first 300 ms are ignored, so a quick swipe stays a fling
                // candidate.
                if (timePressed > SCROLL_TIME) {
                    if (!isGestureScroll) {
                        isGestureScroll = true
                        listener.onScrollStart(event.x, event.y)
                    }
                    // Offsets are start minus current, so dragging 40 px right gives deltaX of
                    // -40.
                    listener.onScroll(pDown.x - event.x, pDown.y - event.y)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isGestureScroll) {
                    isGestureScroll = false
                    listener.onScrollEnd()
                    return true
                }
                pUp.set(event)
                val distance = pDown.getDistance(pUp)
                // Distances of at least 5 px but under 100 px report neither a fling nor a click.
                if (distance >= GESTURE_FLING) flingHandler()
                if (distance < GESTURE_CLICK) listener.onSingleClick()
            }
        }
        return true
    }

    private fun flingHandler() {
        // Screen y grows downward, so a release 150 px straight below the press gives 90 degrees
        // and onFlingDown. Angles in the gaps, such as 45, report nothing.
        val angle = pDown.getAngle(pUp)

        if (inRange(angle, -30f, 30f)) listener.onFlingRight()
        if (inRange(angle, 60f, 120f)) listener.onFlingDown()
        // Left wraps around 180, covering both 150 to 180 and -180 to -150.
        if (angle <= -150 || angle >= 150) listener.onFlingLeft()
        if (inRange(angle, -120f, -60f)) listener.onFlingUp()
    }

    private fun inRange(x: Float, a: Float, b: Float): Boolean {
        return x >= a && x <= b
    }

    interface OnGestureListener {
        fun onFlingUp()

        fun onFlingDown()

        fun onFlingLeft()

        fun onFlingRight()

        fun onSingleClick()

        fun onScrollStart(x: Float, y: Float)

        fun onScroll(deltaX: Float, deltaY: Float)

        fun onScrollEnd()
    }

    companion object {

        private var GESTURE_FLING = 100 // in pixels
        private var GESTURE_CLICK = 5 // in pixels
        private const val DOUBLE_CLICK_TIME = 300 // in millis
        private var SCROLL_TIME = 300 // in millis
    }
}
