/*
 * Sends form POSTs to the promo backend and hands the parsed results to one Listener. Every
 * request carries fullToken as authmac. send launches a coroutine on the IO dispatcher that passes
 * the Way to promoSend. onAuthSuccess parses on that thread and switches to the main thread for
 * its callback, while getPhones and registerPromo block and return to their caller. execute builds
 * every request, and post adds the status and body checks, so only post's callers throw on an HTTP
 * error.
 */
package com.symelia.ott.promo

import android.content.Context
import android.os.Bundle
import com.symelia.ott.Config
import com.symelia.ott.network.Network
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Talks to the promo (Megogo) part of the backend under Config.Promo.SERVER_ADDRESS for the
 * account of fullToken. Each send runs one way on a background thread (promoSend); results reach
 * the listener on the main thread.
 */
class PromoLoader(private val fullToken: String) {

    enum class Way { AUTH, GET_PHONES, REGISTER_PROMO, MEGOGO_STATS }

    interface Listener {
        fun onAuthSuccess(
            hasMegogoAccount: Boolean,
            megogoLogin: String?,
            hadMegogoPromo: Boolean,
            hasActiveMegogoSubscription: Boolean
        )

        fun onRegisterPromo(bundle: Bundle)
        fun getClientPhonesSuccess(item: PromoPhonesItem)
    }

    /**
     * Null until setListener is called; every callback goes through a safe call, so a result that
     * arrives with no listener set is dropped.
     */
    private var currentListener: Listener? = null
    val listener: Listener?
        get() = currentListener

    fun setListener(listener: Listener) {
        currentListener = listener
    }

    /**
     * The listener has no error callback, so a failed request ends like a refused registration
     * (an empty result bundle), which shows the promo as unavailable.
     */
    fun send(way: Way, context: Context, bundle: Bundle = Bundle()) {
        // Installed on the root launch, so it receives whatever that coroutine throws, such as the
        // IOException from post or a JSONException from a missing key.
        val onError = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            CoroutineScope(Dispatchers.Main).launch { listener?.onRegisterPromo(Bundle()) }
        }
        CoroutineScope(Dispatchers.IO).launch(onError) { promoSend(this@PromoLoader, way, context, bundle) }
    }

    suspend fun onAuthSuccess(context: Context) {
        val json = JSONObject(post("auth", FormBody.Builder()))
        // isNull is true for a missing key as well as for a JSON null, so both give a null login.
        val megogoLogin = if (json.isNull("megogo_login")) null else json.getString("megogo_login")
        // The getBoolean reads run inside this block, so a missing flag throws on the main thread
        // before any callback and fails the calling coroutine.
        withContext(Dispatchers.Main) {
            listener?.onAuthSuccess(
                json.getBoolean("has_megogo_account"),
                megogoLogin,
                json.getBoolean("had_megogo_promo"),
                json.getBoolean("has_active_megogo_subscription")
            )
        }
    }

    /**
     * Blocks on the network. An empty phones array gives an empty list, and a missing client_id
     * throws.
     */
    fun getPhones(context: Context): PromoPhonesItem {
        val json = JSONObject(post("phones", FormBody.Builder()))
        val array = json.getJSONArray("phones")
        val phones = ArrayList<String>()
        for (i in 0 until array.length()) {
            phones.add(array.getString(i))
        }
        return PromoPhonesItem(json.getString("client_id"), phones)
    }

    /**
     * The result has "success", and "code" with the HTTP status: "400" is an invalid phone.
     */
    fun registerPromo(bundle: Bundle): Bundle {
        // A missing clientId is sent as an empty value rather than left out.
        val form = FormBody.Builder().add("client_id", bundle.getString("clientId") ?: "")
        // A chosen phone id wins over a typed number, and only one of the two fields is sent.
        if (bundle.containsKey("phoneId")) {
            form.add("phone_id", bundle.getInt("phoneId").toString())
        } else {
            form.add("phone", bundle.getString("phone") ?: "")
        }
        // This uses execute and not post, so a refused request does not throw and comes back as
        // its status: a 400 reply gives success false and code "400". A network failure still
        // throws.
        val response = execute("register", form)
        // The success flag and the code come from the status line, so they can still be read after
        // the body is closed.
        response.close()
        return Bundle().apply {
            putBoolean("success", response.isSuccessful)
            putString("code", response.code().toString())
        }
    }

    /** Statistics only: a failure is logged and not shown. */
    fun sendMegogoStats(bundle: Bundle) {
        try {
            val form = FormBody.Builder()
                .add("login", bundle.getString("login") ?: "")
                .add("status", bundle.getString("status") ?: "")
            // The response is closed unread. Only an IOException is caught here.
            execute("stats", form).close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Appends authmac to the caller's form, so callers must not add it themselves. The caller owns
     * the returned Response and must close it or read its body.
     */
    private fun execute(path: String, form: FormBody.Builder): Response {
        val request = Request.Builder()
            .url(Config.Promo.SERVER_ADDRESS + path)
            .post(form.add("authmac", fullToken).build())
            .build()
        return Network.okHttpClient.newCall(request).execute()
    }

    private fun post(path: String, form: FormBody.Builder): String {
        val response = execute(path, form)
        // string() reads the whole body and closes it, so this path needs no separate close.
        val body = response.body()?.string()
        // For example, a 500 reply to auth throws IOException "Promo request auth failed: 500",
        // and the caller must handle it.
        if (!response.isSuccessful || body == null) {
            throw IOException("Promo request $path failed: ${response.code()}")
        }
        return body
    }
}
