/*
 * Records the screen size and whether the device is a TV box, both filled in by initialize from an
 * Activity; until it runs, the sizes are 0 and isTVBox is false.
 */
package com.symelia.ott

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display

object DeviceSettings {
    private enum class DeviceType {
        UNRECOGNIZED,
        TELEPHONE,
        TV
    }

    var screenWidth: Int = 0
        private set
    var screenHeight: Int = 0
        private set
    private var deviceType = DeviceType.UNRECOGNIZED

    val isTVBox: Boolean
        get() = deviceType === DeviceType.TV


    @Suppress("DEPRECATION")
    fun initialize(activity: Activity) {
        val display: Display = activity.windowManager.defaultDisplay

        val displayMetrics = DisplayMetrics()

        // getRealMetrics exists from API 17 and reports the full display size; older versions fall
        // back to getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics)
        } else {
            display.getMetrics(displayMetrics)
        }

        // Width is always stored as the longer side, so a portrait 1080x1920 reading becomes
        // screenWidth 1920 and screenHeight 1080.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            screenWidth = displayMetrics.widthPixels
            screenHeight = displayMetrics.heightPixels
        } else {
            screenWidth = displayMetrics.heightPixels
            screenHeight = displayMetrics.widthPixels
        }

        val deviceNavigation: Int = activity.resources.configuration.navigation

        // D-pad navigation is taken as a sign of a TV box
        deviceType = if (Configuration.NAVIGATION_DPAD == deviceNavigation) {
            DeviceType.TV
        } else {
            DeviceType.TELEPHONE
        }
    }
}
