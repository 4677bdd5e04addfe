/*
 * Logs a device in with an account number and password. The constructor builds a form POST once.
 * doInBackground sends it and maps the JSON reply, or any exception, to a result code.
 * onPostExecute turns that code into exactly one AuthorizationCallback call on the listener. msg
 * and miniToken are written by doInBackground and read by onPostExecute, so the second relies on
 * the first having run.
 */
package com.symelia.ott.splash

import android.content.Context
import android.os.Build
import com.symelia.ott.Config
import com.symelia.ott.base.BaseLoader
import com.symelia.ott.network.Network
import com.symelia.ott.utils.Helper
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class AuthorizationLoader : BaseLoader<Void?, Void?, Int> {
    private var miniToken: String? = null
    private var msg: String = ""
    private val request: Request
    private val listener: AuthorizationCallback

    constructor(
        personalAccount: String,
        password: String,
        context: Context,
        listener: AuthorizationCallback
    ) {
        // Produces text such as "OS: x; MNFCTRR: y; MDL: z" from the Build fields.
        val deviceInfo = "OS: " + Build.VERSION.RELEASE + "; " +
                "MNFCTRR: " + Build.MANUFACTURER + "; " +
                "MDL: " + Build.MODEL
        val formBody: RequestBody = FormBody.Builder()
            .add("action", "jadddevice")
            .add("authmac", Helper.getUniqueDeviceID(context))
            .add("userid", personalAccount)
            .add("userpwd", Helper.encodePassword(password))
            .add("device", deviceInfo)
            .build()
        request = Request.Builder()
            .url(Config.Api.SERVER_ADDRESS_NEW)
            .post(formBody)
            .build()
        this.listener = listener
    }

    override fun doInBackground(vararg args: Void?): Int? {
        try {
            val body = Network.okHttpClient.newCall(request).execute().body()
            val json = JSONObject(body?.string())
            msg = json.getString("msg")
            val result = json.getInt("status")
            // Only a success status fills miniToken. If that reply lacks mtoken, getString throws
            // and control goes to the catch block.
            if (result == RESULT_SUCCESSFUL) {
                miniToken = json.getString("mtoken")
            }
            // Any other status leaves miniToken null and is reported as RESULT_FAILED. For
            // example, a reply with status 3 returns 1, not 3.
            return if (miniToken == null) {
                RESULT_FAILED
            } else result
        } catch (e: Exception) {
            e.printStackTrace()
            // Network, parse and missing-key exceptions all end up here. isConnectionRejected
            // picks RESULT_REJECTED, and every other exception becomes RESULT_CONNECTION_ERROR.
            return if (isConnectionRejected(e)) RESULT_REJECTED else RESULT_CONNECTION_ERROR
        }
    }

    override fun onPostExecute(result: Int?) {
        when {
            result == RESULT_SUCCESSFUL -> {
                // RESULT_SUCCESSFUL is returned only after miniToken was assigned, so the non-null
                // assertion holds.
                listener.onAuthorizationSuccessful(msg, miniToken!!)
            }
            result == RESULT_REJECTED -> {
                listener.onConnectionRejected()
            }
            result == RESULT_FAILED -> {
                listener.onAuthorizationFailed(msg)
            }
            else -> {
                // This branch covers RESULT_CONNECTION_ERROR and any other unmatched code.
                listener.onServerUnavailable()
            }
        }
    }

    interface AuthorizationCallback {
        fun onAuthorizationSuccessful(msg: String, miniToken: String)
        fun onAuthorizationFailed(msg: String)
        fun onServerUnavailable()
        fun onConnectionRejected()
    }

    companion object {
        private const val POSITION_ERROR_CODE = 0
        private const val RESULT_SUCCESSFUL = 0
        private var RESULT_FAILED = 1
        private var RESULT_REJECTED = 11
        private var RESULT_CONNECTION_ERROR = -100200
        private const val POSITION_MESSAGE = 1
        private const val POSITION_TOKEN = 2
    }
}
