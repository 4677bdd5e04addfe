/*
 * Mutable 2D point with private setters, filled from a MotionEvent's coordinates. It gives the
 * straight-line distance and the direction to another point.
 */
package com.symelia.ott.gesture_detector

import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.sqrt

class Point {

    var x: Float = 0.toFloat()
        private set
    var y: Float = 0.toFloat()
        private set

    constructor()

    constructor(event: MotionEvent) {
        x = event.x
        y = event.y
    }

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun getDistance(otherPoint: Point): Float {
        return sqrt(((x - otherPoint.x) * (x - otherPoint.x) + (y - otherPoint.y) * (y - otherPoint.y)).toDouble()).toFloat()
    }

    /**
     * Degrees from this point toward the other, between -180 and 180; from (0,0) to (10,10) it
     * gives 45.
     */
    fun getAngle(otherPoint: Point): Float {
        return Math.toDegrees(atan2((otherPoint.y - y).toDouble(), (otherPoint.x - x).toDouble())).toFloat()
    }

    fun set(event: MotionEvent) {
        x = event.x
        y = event.y
    }

    override fun toString(): String {
        return "X: $x, Y: $y"
    }
}
