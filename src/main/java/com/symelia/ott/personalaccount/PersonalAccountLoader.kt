/*
 * Fetches the user's personal information. doInBackground posts the auth token and the action name
 * as a form to the personal-account server, waits for the reply, and turns the JSON data object
 * into a User held in user. Callers read user only after doInBackground has returned.
 */
package com.symelia.ott.personalaccount

import android.content.Context

import com.symelia.ott.Config
import com.symelia.ott.base.BaseLoader
import com.symelia.ott.network.Network
import com.symelia.ott.utils.Helper

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

class PersonalAccountLoader(val context: Context) : BaseLoader<Void, Void, Void>() {

    private val serverUrl = Config.Api.SERVER_ADDRESS_PERSONAL
    /**
     * Reading it before doInBackground assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var user: User
        private set

    override fun doInBackground(vararg params: Void?): Void? {

        val formBody = FormBody.Builder()
                .add("authmac", Helper.getFullToken(context))
                .add("action", "getpersonalinformation")
                .build()

        val request = Request.Builder()
                .url(serverUrl)
                .post(formBody)
                .build()

        // execute() blocks until the reply arrives, so this must run off the main thread.
        val response = Network.okHttpClient.newCall(request).execute()

        val responseText = response.body()?.string()

        val root = JSONObject(responseText)

        // Every field is read with a throwing getter, so a missing key raises JSONException and
        // user stays unset.
        root.getJSONObject("data").let {
            val personalAccount = it.getString("personal_account")
            val firstName = it.getString("first_name")
            val middleName = it.getString("middle_name")
            val lastName = it.getString("last_name")
            val balance = it.getDouble("balance")
            // getInt drops a fraction, so 12.7 becomes 12.
            val bonusBalance = it.getInt("bonus_balance")
            val phone = it.getString("phone")
            val address = it.getString("address")
            val email = it.getString("email")

            user = User(personalAccount = personalAccount,
                    firstName = firstName,
                    middleName = middleName,
                    lastName = lastName,
                    balance = balance,
                    bonusBalance = bonusBalance,
                    phone = phone,
                    address = address,
                    email = email)
        }
        return null
    }


}
