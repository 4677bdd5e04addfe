/*
 * Sends one registration request as a background task and reports the outcome to a
 * RegistrationCallback. The constructor builds a form POST carrying the phone number and the name.
 * doInBackground runs it and turns either the JSON reply or an exception into a result code, and
 * onPostExecute maps that code to exactly one callback method.
 */
package com.symelia.ott.splash

import android.content.Context
import com.symelia.ott.Config
import com.symelia.ott.base.BaseLoader
import com.symelia.ott.network.Network
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class RegistrationLoader(telephoneNumber: String, name: String, context: Context, private val listener: RegistrationCallback) : BaseLoader<Void, Void, Int>() {

    companion object {
        private const val POSITION_ERROR_CODE = 0
        private const val POSITION_MESSAGE = 1

        private const val RESULT_REGISTRATION_SUCCESSFUL = 0
        /**
         * The server's status value is returned unchanged as the result, so codes 0 and 1 are
         * compared with it directly; 2 and 3 are also produced by the exception handler.
         */
        private var RESULT_REGISTRATION_FAILED = 1
        private var RESULT_CONNECTION_REJECTED = 2
        private var RESULT_CONNECTION_ERROR = 3

        private val httpClient: OkHttpClient = Network.getOkHttpClient()
    }

    interface RegistrationCallback {
        fun onRegistrationSuccessful(msg: String)
        fun onRegistrationFailed(msg: String)
        fun onConnectionRejected()
        fun onConnectionError()
    }

    private val request: Request
    private var msg: String? = null

    init {
        val body = FormBody.Builder()
                .add("action", "jadduser")
                .add("userid", telephoneNumber)
                .add("username", name)
                .build()
        request = Request.Builder()
                .url(Config.Api.SERVER_ADDRESS_NEW)
                .post(body)
                .build()
    }

    override fun doInBackground(vararg params: Void?): Int? {
        try {
            val call = httpClient.newCall(request)
            val body = call.execute().body()?.string()
            val jsonObject = JSONObject(body)
            msg = jsonObject.getString("msg")
            return jsonObject.getInt("status")
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure ends here, including an unparsable or missing reply, and becomes code 2
            // or 3.
            return if (isConnectionRejected(e)) {
                RESULT_CONNECTION_REJECTED
            } else {
                RESULT_CONNECTION_ERROR
            }
        }
    }

    override fun onPostExecute(result: Int) {
        // msg stays null when an exception came before it was read, so it is set to empty to keep
        // the !! calls below from throwing.
        if (msg == null) msg = ""
        // Any code other than 0, 1 or 2 ends in onConnectionError, including an unknown status
        // from the server.
        when (result) {
            RESULT_REGISTRATION_SUCCESSFUL -> listener.onRegistrationSuccessful(msg!!)
            RESULT_REGISTRATION_FAILED -> listener.onRegistrationFailed(msg!!)
            RESULT_CONNECTION_REJECTED -> listener.onConnectionRejected()
            else -> listener.onConnectionError()
        }
    }
}
