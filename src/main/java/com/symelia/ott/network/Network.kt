package com.symelia.ott.network

import okhttp3.OkHttpClient

/**
 * The one HTTP client that every loader shares.
 */
object Network {
    // Kotlin callers use both the property and the call form; the getter is renamed so both fit.
    @get:JvmName("okHttpClient")
    val okHttpClient: OkHttpClient = OkHttpClient()

    /** A new builder on each access, sharing the client's pool, for callers that add interceptors. */
    val okHttpClientBuilder: OkHttpClient.Builder
        get() = okHttpClient.newBuilder()

    fun getOkHttpClient(): OkHttpClient = okHttpClient
}
