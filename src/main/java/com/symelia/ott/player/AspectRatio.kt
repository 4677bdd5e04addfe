/*
 * Lists display aspect ratios as width-over-height floats with the labels toString shows; auto and
 * fill carry zero.
 */
package com.symelia.ott.player

enum class AspectRatio constructor(val ratio: Float, val ratioName: String) {
    RATIO_AUTO(0f, " auto"),
    RATIO_16x9(16f / 9f, "16:9"),
    RATIO_4x3(4f / 3f, "4:3"),
    RATIO_16x10(16f / 10f, "16:10"),
    RATIO_FILL(0f, "fill");

    override fun toString(): String {
        return ratioName
    }
}
