package com.symelia.ott.promo

import android.content.Context
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

//выполняет запрос для выбранного way; результаты передаются слушателю в main потоке
internal suspend fun CoroutineScope.promoSend(loader: PromoLoader, way: PromoLoader.Way, context: Context, bundle: Bundle) {
    when (way) {
        // Unlike GET_PHONES and REGISTER_PROMO, this branch and MEGOGO_STATS run in the caller's
        // context, with no switch to the main thread.
        PromoLoader.Way.AUTH -> loader.onAuthSuccess(context)
        PromoLoader.Way.GET_PHONES -> {
            // The result is awaited here, then handed to the listener on the main thread; with no
            // listener set, it is dropped.
            async { loader.getPhones(context) }.await()
                .let { launch(Dispatchers.Main) { loader.listener?.getClientPhonesSuccess(it) } }
        }
        PromoLoader.Way.REGISTER_PROMO -> {
            async { loader.registerPromo(bundle) }.await()
                .let { launch(Dispatchers.Main) { loader.notifyRegistered(it) } }
        }
        PromoLoader.Way.MEGOGO_STATS -> loader.sendMegogoStats(bundle)
        else -> {}
    }
}

//submit promo execution output, by sending Bundle result to the listener
private fun PromoLoader.notifyRegistered(result: Bundle){
    listener?.onRegisterPromo(result)
}
