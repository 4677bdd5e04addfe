/*
 * Keeps app preferences in one process-wide object. initialize opens a private SharedPreferences
 * file and load copies each stored value into a public property. Callers then read and change
 * those properties in memory, and nothing persists until save writes them all back in one apply()
 * batch. The icon timestamps pass through getters that report 0 while a version-change flag is
 * set; load sets that flag by comparing the stored version name with the one save writes.
 * initialize also derives a base font size from the current display.
 */
package com.symelia.ott.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.DisplayMetrics
import kotlin.math.min

object Settings {

    private const val FILENAME = "general_prefs"
    /**
     * Each bitrate constant is matched by equality in SettingsFragment to pick the highlighted
     * button, so the values must stay distinct.
     */
    const val BITRATE_LOW = 208000
    const val BITRATE_MEDIUM = 960000
    const val BITRATE_HIGHT = 2192000
    const val BITRATE_HD = 2692000
    const val BITRATE_FULL_HD = 4192000
    const val BITRATE_AUTO = 9999999
    private const val DEF_BITRATE = BITRATE_AUTO
    private const val KEY_BITRATE = "bitrate"
    private const val DEF_BRIGHTNESS = 1f
    private const val KEY_BRIGHTNESS = "brightness"
    private const val DEF_LAST_PLAYED_CHANNEL_ID = -1
    private const val KEY_LAST_PLAYED_CHANNEL_ID = "last_played_channel_id"
    private const val DEF_ICONS_MODIFICATION_TIME = 0L
    private const val KEY_ICONS_MODIFICATION_TIME = "icons_modification_time"
    private const val DEF_LAST_EPG_REFRESH_TIME = 0L
    private const val KEY_LAST_EPG_REFRESH_TIME = "last_epg_refresh_time"
    private var DEF_MINI_TOKEN = "Z"
    private const val KEY_MINI_TOKEN = "mini_token"
    private const val KEY_VERSION_NAME = "version_name"
    private const val DEF_INTERFACE_ICONS_MODIFICATION_TIME = 0L
    private const val KEY_INTERFACE_ICONS_MODIFICATION_TIME = "interface_icons_modification_time"
    private const val KEY_FIRST_TIME_CHANNEL_SELECTED_ALREADY = "first_time_channel"
    private const val DEF_FIRST_TIME_CHANNEL_SELECTED_ALREADY = false
    private const val DEF_LAST_ADDED_EPG_ID = 0L
    private const val KEY_LAST_ADDED_EPG_ID = "last_added_epg_id"
    private const val KEY_SHOW_OVERLAY = "show_service_overlay"
    private const val DEF_SHOW_OVERLAY = false

    /**
     * These hold 0 until initialize runs load; only then do the stored values or the DEF_ defaults
     * apply.
     */
    var bitrate: Int = 0
    var brightness: Float = 0f
    var lastPlayedChannelId: Int = 0
    /**
     * These backing values are what save writes. The public getters can mask them to 0, but these
     * fields never are, so a version change doesn't erase the timestamps on disk.
     */
    private var storedIconsModificationTime: Long = DEF_ICONS_MODIFICATION_TIME
    private var storedInterfaceIconsModificationTime: Long = DEF_INTERFACE_ICONS_MODIFICATION_TIME

    // After an app version change the stored icon timestamps are reported as 0
    var iconsModificationTime: Long
        get() {
            if (isVersionChanged) return 0
            return storedIconsModificationTime
        }
        set(value) {
            storedIconsModificationTime = value
        }
    var interfaceIconsModificationTime: Long
        get() {
            if (isVersionChanged) return 0
            return storedInterfaceIconsModificationTime
        }
        set(value) {
            storedInterfaceIconsModificationTime = value
        }
    var miniToken: String? = null
    private var isVersionChanged: Boolean = false
    var isFirstTimeChannelSelectedAlready: Boolean = DEF_FIRST_TIME_CHANNEL_SELECTED_ALREADY
    var lastEpgRefreshTime: Long = DEF_LAST_EPG_REFRESH_TIME
    var lastAddedEpgId = DEF_LAST_ADDED_EPG_ID
    /**
     * The setter rounds toward zero to whole hours by integer division: 7300 becomes 7200, and
     * -5000 becomes -3600. load and save don't touch this value, so it lives only in memory.
     */
    var timeOffset: Long = 0
        set(value) {
            val oneHour = 3600L
            field = value / oneHour * oneHour
        }

    var scaledFontSize: Float = 0f
        private set

    /**
     * Only initialize sets this, so save throws UninitializedPropertyAccessException if it is
     * called first.
     */
    private lateinit var sp: SharedPreferences

    /**
     * The context must be an Activity, because calcScaledFontSize casts it. Call this before
     * reading any setting or calling save.
     */
    fun initialize(context: Context) {
        sp = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)
        load()
        scaledFontSize = calcScaledFontSize(context)
    }

    private fun load() = with(sp) {
        bitrate = getInt(KEY_BITRATE, DEF_BITRATE)
        brightness = getFloat(KEY_BRIGHTNESS, DEF_BRIGHTNESS)
        lastPlayedChannelId = getInt(KEY_LAST_PLAYED_CHANNEL_ID, DEF_LAST_PLAYED_CHANNEL_ID)
        iconsModificationTime = getLong(KEY_ICONS_MODIFICATION_TIME, DEF_ICONS_MODIFICATION_TIME)
        interfaceIconsModificationTime = getLong(KEY_INTERFACE_ICONS_MODIFICATION_TIME, DEF_INTERFACE_ICONS_MODIFICATION_TIME)
        miniToken = getString(KEY_MINI_TOKEN, DEF_MINI_TOKEN)
        isFirstTimeChannelSelectedAlready = getBoolean(KEY_FIRST_TIME_CHANNEL_SELECTED_ALREADY, DEF_FIRST_TIME_CHANNEL_SELECTED_ALREADY)
        lastEpgRefreshTime = getLong(KEY_LAST_EPG_REFRESH_TIME, DEF_LAST_EPG_REFRESH_TIME)
        lastAddedEpgId = getLong(KEY_LAST_ADDED_EPG_ID, DEF_LAST_ADDED_EPG_ID)
        showOverlay = getBoolean(KEY_SHOW_OVERLAY, DEF_SHOW_OVERLAY)
        // The icon getters check isVersionChanged on every read, so running this check last still
        // masks the timestamps loaded above.
        getString(KEY_VERSION_NAME, "")?.let { checkVersion(it) }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. It
     * stores the hard-coded version name, so on a later launch checkVersion sees no change unless
     * that name differs.
     */
    fun save() {
        sp.edit()
            .putInt(KEY_BITRATE, bitrate)
            .putFloat(KEY_BRIGHTNESS, brightness)
            .putInt(KEY_LAST_PLAYED_CHANNEL_ID, lastPlayedChannelId)
            .putLong(KEY_ICONS_MODIFICATION_TIME, storedIconsModificationTime)
            .putLong(KEY_INTERFACE_ICONS_MODIFICATION_TIME, storedInterfaceIconsModificationTime)
            .putString(KEY_MINI_TOKEN, miniToken)
            .putString(KEY_VERSION_NAME, "2.4.4")
            .putBoolean(KEY_FIRST_TIME_CHANNEL_SELECTED_ALREADY, isFirstTimeChannelSelectedAlready)
            .putLong(KEY_LAST_EPG_REFRESH_TIME, lastEpgRefreshTime)
            .putLong(KEY_LAST_ADDED_EPG_ID, lastAddedEpgId)
            .putBoolean(KEY_SHOW_OVERLAY, showOverlay)
            .apply()
    }

    private fun checkVersion(oldVersion: String) {
        // The comparison ignores case. The flag then stays as set for the rest of the process,
        // since nothing here clears it.
        isVersionChanged = !"2.4.4".equals(oldVersion, true)
    }

    private fun calcScaledFontSize(context: Context): Float {
        val act = context as Activity
        val display = act.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // Despite its name, this is the shorter screen side in pixels. For example, at 1080x1920
        // with scaledDensity 3 the result is 1080 * 0.04 / 3 = 14.4.
        val diagonal = min(outMetrics.heightPixels, outMetrics.widthPixels)
        val scale = outMetrics.scaledDensity
        return (diagonal * 0.04 / scale).toFloat()
    }

    /**
     * The two overloads accept a Float or a Double multiplier; with the example base of 14.4, a
     * multiplier of 1.5 gives 21.6.
     */
    fun getScaledFontSize(scale: Float = 1f) = scaledFontSize * scale
    fun getScaledFontSize(scale: Double) = scaledFontSize * scale.toFloat()

    /**
     * This is declared last but is initialized with the object, before load overwrites it from
     * storage.
     */
    var showOverlay = DEF_SHOW_OVERLAY
}
