package com.symelia.ott.splash

import com.symelia.ott.Config

import java.io.IOException

/**
 * Интерсептор, повторяющий запрос до пяти раз, пока сервер не ответит успешно или 401
 */
internal object RetryInterceptor : okhttp3.Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        var response: okhttp3.Response? = null
        var success = false

        // i counts attempts starting at 1, so there are at most five attempts.
        var i: Long = 1
        while (!success) {
            try {
                response = chain.proceed(request)
                success = response!!.isSuccessful || response.code() == SC_UNAUTHORIZED
                // An answer that is not kept is closed, so its connection is free for the next try.
                if (!success) response.close()
            } catch (e: IOException) {
                // On the fifth attempt the network error itself is thrown.
                if (i >= Config.CONNECTION_ATTEMPTS) {
                    throw e
                }
            }

            // Five answers that were neither successful nor 401 end in a generic error.
            if (!success && i >= Config.CONNECTION_ATTEMPTS) {
                throw IOException("Превышено количество попыток соединения. Причина неопределена")
            }
            i++
        }
        return response!!
    }

    const val SC_UNAUTHORIZED = 401
}
