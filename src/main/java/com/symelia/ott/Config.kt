/*
 * Gathers shared constants: timing periods, connection timeout and attempt counts, a layout
 * fraction, request header names and action values, and server addresses. Each address uses the
 * ott.server system property as its base when set and a built-in default otherwise, read once when
 * its holder object is first touched; Values.user is the one publicly writable value.
 */
package com.symelia.ott

import com.symelia.ott.personalaccount.User

object Config {
    const val TIMER_REFRESH_INTERVAL: Long = 1000
    const val INFORMATION_DISPLAY_TIME: Long = 3000
    const val DEFAULT_MINI_TOKEN: String = "Z"

    const val BUTTONS_BLOCK_WIDTH: Float = 0.08f

    const val REWIND_PERIOD: Int = 5000

    const val CONNECTION_TIMEOUT: Long = 2
    const val CONNECTION_ATTEMPTS: Long = 5

    /**
     * 180 * 1000 = 180000, three minutes if read as milliseconds.
     */
    const val PLAYLIST_DOWNLOAD_TIMEOUT: Int = 180 * 1000

    const val VIDEO_INFO_DISPLAY_TIME = 10 * 1000

    object Values {
        /**
         * Global holder for the current user, null until assigned; it has no synchronisation.
         */
        var user: User? = null
    }

    object Cinema {
        const val INTERCEPTION_TAG: String = "http://film.film/"
    }

    object Promo {
        /**
         * With ott.server set to X the address becomes X/player/.
         */
        val SERVER_ADDRESS: String = System.getProperty("ott.server")?.let { "$it/player/" } ?: "https://mobileapp.tvservice.example/player/"
    }

    object PersonalAccount {
        const val INTERCEPTION_TAG: String = "http://film.film/"
        const val TOKEN_REPLACE_STUB: String = "|%%%%params%%%%|"
    }

    object Television {
        /**
         * 60 * 1000 * 60 = 3600000, one hour if read as milliseconds.
         */
        const val EPG_UPDATE_TIME: Int = 60 * 1000 * 60
        const val CHANNEL_CHANGE_DELAY: Long = 1000
        const val MARQUEE_DELAY: Long = 1000
        const val MOSAIC_REFRESH_PERIOD: Long = 500
        const val MOSAIC_COLUMNS_COUNT: Int = 5

        const val TIME_TO_ENTER_DIGIT: Long = 2000

        /**
         * 64 * 1024 * 2 = 131072.
         */
        const val EPG_LOADING_BLOCK_SIZE: Int = 64 * 1024 * 2
    }

    object Api {
        const val REQUEST_HEADER_VERSION: String = "version"
        const val REQUEST_HEADER_DEVICE: String = "device"
        const val REQUEST_HEADER_ACTION: String = "action"
        const val REQUEST_HEADER_ACCOUNT: String = "userid"
        const val REQUEST_HEADER_AUTH: String = "authmac"

        const val REQUEST_HEADER_ACTION_GET_PERSONAL_INFORMATION: String = "getpersonalinformation"
        const val REQUEST_HEADER_TELEPHON: String = "userid"

        const val REQUEST_HEADER_NAME: String = "username"
        const val REQUEST_HEADER_PASSWORD: String = "userpwd"
        const val REQUEST_HEADER_ACTION_DELETE_DEVICE: String = "jdeldevice"
        const val REQUEST_HEADER_ACTION_ADD_DEVICE: String = "jadddevice"
        const val REQUEST_HEADER_ACTION_ADD_USER: String = "jadduser"

        const val REQUEST_HEADER_GET_CHANNEL_LIST: String = "jgetchannellist"

        /**
         * Format pattern with two %d slots for integers; REQUEST_PARAM_CATCHUP_URL below takes a
         * string and then two integers.
         */
        const val REQUEST_PARAM_EPG: String = "?getbinepg=%d:%d"
        val REQUEST_PARAM_CATCHUP_URL: String = "%s?%d:%d"

        const val REQUEST_RADIO_BACKGROUND: String = "?getchannelposter=%d"

        val MOSAIC_ADDRESS: String = System.getProperty("ott.server")?.let { "$it/mosaic/%d/thumb.jpg" } ?: "https://edge.tvservice.example/%d/thumb.jpg"

        const val SERVER_CINEMA: String = "http://tvservice.example/webplayer/index.php"
        /**
         * The setters are private, so only code inside Api could reassign these addresses.
         */
        var SERVER_ADDRESS_PERSONAL: String = System.getProperty("ott.server")?.let { "$it/web/api.php" } ?: "http://mobileapp.tvservice.example/web/api.php"
            private set
        var SERVER_ADDRESS_NEW: String = System.getProperty("ott.server")?.let { "$it/" } ?: "https://edge.tvservice.example/"
            private set
    }
}
