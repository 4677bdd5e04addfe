/*
 * Drives the promo screen: loadPromo builds a PromoLoader with the full token and starts the AUTH
 * request, and the loader reports back through the Listener callbacks. The auth result picks one
 * of three outcomes; only the last fetches the client's phones, which go to the view for the user
 * to choose from. registerPromo then sends either a typed phone or a list position. Status "0",
 * "1" or "2" is sent to the stats way after auth, and "0" again after a successful registration.
 */
package com.symelia.ott.promo

import android.os.Bundle

import com.symelia.ott.Config
import com.symelia.ott.personalaccount.PersonalAccountLoader
import com.symelia.ott.utils.Helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PromoPresenter(val view: PromoFragment) : PromoLoader.Listener {

    /**
     * Set only in loadPromo; the auth callback, sendStats and both registerPromo calls use it, so
     * loadPromo must run first or they throw.
     */
    private lateinit var loader: PromoLoader
    private lateinit var login: String

    fun loadPromo() {
        val context = view.requireContext()
        val fullToken = Helper.getFullToken(context)
        loader = PromoLoader(fullToken).apply { setListener(this@PromoPresenter) }
        loader.send(PromoLoader.Way.AUTH, view.requireContext())
    }

    override fun onAuthSuccess(
        hasMegogoAccount: Boolean,
        megogoLogin: String?,
        hadMegogoPromo: Boolean,
        hasActiveMegogoSubscription: Boolean
    ) {
        if (hasActiveMegogoSubscription) {
            view.hasActiveMegogoSubscription()
            sendStats("0")
        } else if (hadMegogoPromo && !hasActiveMegogoSubscription) {
            view.promoPreviewUnavailable()
            sendStats("1")
        } else {
            // Only this branch leads on, through getClientPhonesSuccess, to a phone choice and
            // then registration.
            loader.send(PromoLoader.Way.GET_PHONES, view.requireContext())
            sendStats("2")
        }
    }

    private fun sendStats(status: String) {
        // Without a current user no stats request is sent and the status is dropped.
        Config.Values.user?.let { user ->
            val bundle = Bundle().apply {
                putString("login", user.personalAccount)
                putString("status", status)
            }
            loader.send(PromoLoader.Way.MEGOGO_STATS, view.requireContext(), bundle)
        }
    }

    override fun onRegisterPromo(bundle: Bundle) {
        if (bundle.getBoolean("success")) {
            view.registerPromoSuccess()
            sendStats("0")
        } else if (bundle.getString("code").equals("400")) {
            view.invalidCustomPhone()
        } else {
            view.promoPreviewUnavailable()
        }
    }

    override fun getClientPhonesSuccess(item: PromoPhonesItem) {
        view.loadPhonesView(item)
    }

    fun registerPromo(clientId: String, phone: String) {
        val bundle = Bundle().apply {
            putString("clientId", clientId)
            putString("phone", phone)
        }
        loader.send(PromoLoader.Way.REGISTER_PROMO, view.requireContext(), bundle)
    }

    /**
     * Sends the phone as an Int index, such as one from getPhonePosition, instead of the number
     * itself.
     */
    fun registerPromo(clientId: String, position: Int) {
        val bundle = Bundle().apply {
            putString("clientId", clientId)
            putInt("phoneId", position)
        }
        loader.send(PromoLoader.Way.REGISTER_PROMO, view.requireContext(), bundle)
    }


    // Loads the account in the background, then stores its login on the main thread
    private fun CoroutineScope.getLogin() = launch {
        val loader = PersonalAccountLoader(view.requireContext())
        loader.execute().get()
        launch(Dispatchers.Main) { login = loader.user.personalAccount }
    }

}
