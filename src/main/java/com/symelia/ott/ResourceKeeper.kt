/*
 * Holds shared playlists and GUI bitmaps keyed by tag, plus lookups that fall back to a default
 * icon. The lateinit collections must be assigned before any read, or Kotlin throws
 * UninitializedPropertyAccessException; favoritePlaylist can only be set through
 * updateFavoritePlaylist, which reloads it from the favorites database.
 */
package com.symelia.ott

import android.content.Context
import android.graphics.Bitmap
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.utils.data_base.DatabaseProvider

object ResourceKeeper {
    lateinit var favoritePlaylist: ArrayList<ChannelsList>
        private set

    lateinit var generalPlaylist: ArrayList<ChannelsList>

    lateinit var camerasPlaylist: ArrayList<ChannelsList>

    lateinit var guiIcons: HashMap<String, Bitmap>

    /**
     * Tries the bitrate as a string key first, then maps ICON_QUALITY_AUTO (-1) to the auto icon,
     * else the default: bitrate 800 with key "800" present gives that icon, while -1 with no "-1"
     * key gives auto.
     */
    fun getQualityIcon(bitrate: Int): Bitmap? {
        return if (guiIcons.containsKey(bitrate.toString())) {
            guiIcons[bitrate.toString()]
        } else if (bitrate == ICON_QUALITY_AUTO) {
            guiIcons["auto"]
        } else {
            guiIcons[ICON_DEFAULT]
        }
    }

    fun getGuiIcon(tag: String): Bitmap? {
        // A missing tag falls back to ICON_DEFAULT; the result is still null if that key is absent
        // too.
        return if (guiIcons[tag] != null) {
            guiIcons[tag]
        } else {
            guiIcons[ICON_DEFAULT]
        }
    }

    fun updateFavoritePlaylist(context: Context?) {
        // With a null context the previous list is kept; if favoritePlaylist was never loaded, it
        // stays uninitialised.
        if (context != null) {
            favoritePlaylist = DatabaseProvider.favoritesDatabase.load(context)
        }
    }

    const val ICON_QUALITY_AUTO: Int = -1

    const val ICON_DEFAULT: String = "default"
    const val ICON_MENU_BACK: String = "back"
    const val ICON_MENU_TV: String = "television"
    const val ICON_MENU_FAVORITE: String = "favorites"
    const val ICON_MENU_CHANNELS: String = "channels"
    const val ICON_MENU_CINEMA: String = "cinema"
    const val ICON_MENU_CAMERAS: String = "cameras"
    const val ICON_MENU_SETTINGS: String = "settings"
    const val ICON_MENU_SEARCH: String = "search"
    const val ICON_MENU_EXIT: String = "exit"
    const val ICON_CLOSE: String = "close"
    const val ICON_MENU_LIST_MODE: String = "list_mode"
    const val ICON_MENU_MOSAIC_MODE: String = "mosaic_mode"
    const val ICON_MENU_RATIO: String = "ratio"

    const val ICON_CATCHUP: String = "catchup"
    const val ICON_PRIVATE_OFFICE: String = "format24"
    const val ICON_MEGOGO: String = "megogo"

    const val ICON_LIST: String = "episodes"
    const val ICON_PLAY: String = "play"
    const val ICON_PAUSE: String = "pause"
    const val ICON_STOP: String = "stop"
    const val ICON_VOLUME: String = "volume"
    const val ICON_BRIGHTNESS: String = "brightness"
    const val ICON_FAVORITE_CHECK: String = "favorite_check"
    const val ICON_MUTE: String = "mute"
}
