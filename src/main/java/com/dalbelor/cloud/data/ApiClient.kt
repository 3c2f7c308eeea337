package com.dalbelor.cloud.data

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the [CloudApi] for the server address in [Prefs]; the bearer token is read from [Prefs]
 * on every request, so signing in or out needs no new client.
 */
object ApiClient {
    private var cached: Pair<String, CloudApi>? = null

    @Synchronized
    fun get(context: Context): CloudApi {
        val prefs = Prefs(context)
        val base = prefs.serverUrl.trimEnd('/') + "/"
        cached?.let { (url, api) -> if (url == base) return api }
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = prefs.token
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()
        val api = Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CloudApi::class.java)
        cached = base to api
        return api
    }
}
