/*
 * Fetches the user's personal information. loadUser posts a form with the action name and token to
 * the personal endpoint on a background coroutine, passes the reply text to parseUser, and hands
 * the result to the callback on the main thread. The callback gets a User, or null when the body
 * does not parse. It is not called at all when the request fails or the reply has no body. Each
 * call makes its own scope, which nothing here cancels.
 */
package com.symelia.ott.personalaccount

import com.symelia.ott.Config
import com.symelia.ott.network.Network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

import java.io.IOException

class PersonalLoader {
    fun loadUser(fullToken: String, result: (User?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            val formBody = FormBody.Builder()
                .add("action", "getpersonalinformation")
                .add("authmac", fullToken).build()
            val request = Request.Builder()
                .url(Config.Api.SERVER_ADDRESS_PERSONAL)
                .post(formBody)
                .build()
            // execute() blocks, which is why this runs on Dispatchers.Default instead of the
            // caller's thread.
            // A request that fails, or a reply that breaks off while its body is read, leaves the user
            // unset, as when the reply has no body.
            val response = try { Network.okHttpClient.newCall(request).execute() } catch (e: IOException) { return@launch }
            val responseBody = response.body()
            if (responseBody != null) {
                val json = try { responseBody.string() } catch (e: IOException) { return@launch }
                val user = parseUser(json)
                // The callback is switched to the main thread so it can update views.
                launch(Dispatchers.Main) { result(user) }
            }
        }
    }

    /**
     * Any failure is caught and becomes null, such as text that is not JSON or a missing "data"
     * object or field. A number that does not parse also gives null: a bonus_balance of "3.5"
     * fails toInt.
     */
    internal fun parseUser(json: String): User? {
        return try {
            val dataObject = JSONObject(json).getJSONObject("data")
            val personalAccount = dataObject.getString("personal_account")
            val firstName = dataObject.getString("first_name")
            val middleName = dataObject.getString("middle_name")
            val lastName = dataObject.getString("last_name")
            val balance = dataObject.getString("balance").toDouble()
            val bonusBalance = dataObject.getString("bonus_balance").toInt()
            val phone = dataObject.getString("phone")
            val address = dataObject.getString("address")
            val email = dataObject.getString("email")
            User(
                personalAccount,
                firstName,
                middleName,
                lastName,
                balance,
                bonusBalance,
                phone,
                address,
                email
            )
        } catch (e: Exception) {
            null
        }
    }
}
