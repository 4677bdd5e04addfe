/*
 * Device identity helpers: a device ID hashes ANDROID_ID together with build properties, a full
 * token joins the stored mini token with that ID, and a cinema ID hashes the full token. The full
 * token and the cinema ID are cached in the object after first use, and resetFullToken clears only
 * the full token. Also holds an MD5 hex encoder, a Base64 encoder and a TV mode check.
 */
package com.symelia.ott.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Helper {

    /**
     * Check whether device is Android TV device or not
     * @param context - Context of activity
     * @return - true if device is Android TV
     */
    @Deprecated("")
    fun isTVBox(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun getUniqueDeviceID(context: Context): String {
        val androidID: String?
        androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Concatenates ANDROID_ID with twelve Build fields and hashes the result, so the same
        // device and build give the same hex string.
        val deviceInfo = Build.DEVICE + Build.DISPLAY + Build.BOARD + Build.HARDWARE + Build.ID +
            Build.MANUFACTURER + Build.MODEL + Build.BRAND + Build.HOST + Build.PRODUCT +
            Build.TAGS + Build.TYPE
        return encodeMD5(androidID + deviceInfo)
    }

    private var fullToken: String? = null

    fun getFullToken(context: Context): String {
        // Computed once and reused until resetFullToken. A non-empty mini token gives
        // "token.deviceId", and otherwise the device ID is used alone.
        if (fullToken.isNullOrBlank()) {
            val token = com.symelia.ott.settings.Settings.miniToken
            if (!TextUtils.isEmpty(token)) {
                fullToken = "$token.${getUniqueDeviceID(context)}"
            } else {
                fullToken = getUniqueDeviceID(context)
            }
        }

        return fullToken!!
    }

    fun resetFullToken() {
        fullToken = null
    }

    fun encodeMD5(data: String): String {
        var md = ""
        try {
            val instance: MessageDigest = MessageDigest.getInstance("MD5")
            instance.update(data.toByteArray())
            val digest: ByteArray = instance.digest()
            val sb = StringBuffer()
            for (b in digest) {
                // Masking with 0xff turns signed bytes into 0..255, so -1 becomes "ff".
                sb.append(Integer.toHexString(b.toInt() and 0xff))
            }
            while (sb.length < 32) {
                sb.insert(0, "0") // pad with leading zero if needed
            }
            md = sb.toString()
        } catch (exception: NoSuchAlgorithmException){
            exception.printStackTrace()
        }
        return md
    }

    fun encodePassword(data: String): String {
        val bytes = data.toByteArray()
        // DEFAULT flags wrap long output into lines and end it with a newline.
        val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)
        return base64
    }


    private var cinemaID: String? = null
    fun getCinemaID(context: Context): String {
        // Hashes the full token once, and later calls return the cached value.
        if (cinemaID.isNullOrEmpty()) {
            cinemaID = encodeMD5(getFullToken(context))
        }
        return cinemaID!!
    }
}
