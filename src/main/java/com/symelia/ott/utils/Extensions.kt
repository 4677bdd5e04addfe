/*
 * View visibility helpers, a focus request posted to the view's queue after a delay, and a
 * null-safe non-empty string check.
 */
package com.symelia.ott.utils

import android.view.View

fun View.isVisible() = this.visibility == View.VISIBLE

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}

fun View.requestFocusWithDelay(delay: Long) {
    postDelayed(Runnable {
        requestFocus()
    }, delay)
}

fun String?.isNotNullOrEmpty() = this != null && this.isNotEmpty()
