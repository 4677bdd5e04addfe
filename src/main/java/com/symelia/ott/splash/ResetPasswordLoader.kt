package com.symelia.ott.splash

import com.symelia.ott.Config
import com.symelia.ott.base.BaseLoader
import com.symelia.ott.network.Network
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.Helper
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Sets a new password after a login whose password equalled the account number. That login's
 * device was dropped right away (AuthorizationFragment.unlogin), so the request names the account
 * (lastClientIdLogin) and the mini token the login returned, kept only in Settings.miniToken.
 */
class ResetPasswordLoader(private val listener: Listener) : BaseLoader<String, Void?, Int>() {

    interface Listener {
        fun changePasswordSuccess()
        fun changePasswordFailed()
    }

    fun changePassword(newPassword: String) {
        execute(newPassword)
    }

    override fun doInBackground(vararg params: String): Int {
        return try {
            val formBody = FormBody.Builder()
                .add("action", "jchangepassword")
                .add("userid", AuthorizationFragment.lastClientIdLogin)
                .add("mtoken", Settings.miniToken ?: "")
                .add("userpwd", Helper.encodePassword(params[0]))
                .build()
            val request = Request.Builder()
                .url(Config.Api.SERVER_ADDRESS_NEW)
                .post(formBody)
                .build()
            val body = Network.okHttpClient.newCall(request).execute().body()?.string()
            // Status 0 means the password was changed; any other status, or no JSON, is a failure.
            JSONObject(body).getInt("status")
        } catch (e: Exception) {
            e.printStackTrace()
            RESULT_FAILED
        }
    }

    override fun onPostExecute(result: Int?) {
        if (result == RESULT_SUCCESSFUL) {
            listener.changePasswordSuccess()
        } else {
            listener.changePasswordFailed()
        }
    }

    companion object {
        private const val RESULT_SUCCESSFUL = 0
        private const val RESULT_FAILED = 1
    }
}
