/*
 * Builds the Retrofit client for RocketWashApi against a base URL that can be changed at run time.
 * Every call goes through one shared OkHttp client. Its interceptor turns any non-2xx answer into
 * a thrown exception before Gson reads the body, so a caller gets either a parsed DTO or a
 * failure. The api getter caches the proxy together with the URL it was built for, and builds a
 * new one only when baseUrl has changed.
 */
package me.rocketwash.client

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import me.rocketwash.client.data.api.RocketWashApi
import me.rocketwash.client.data.exceptions.PinCodeException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object RocketWashClient {
    @JvmStatic
    var baseUrl: String = "http://127.0.0.1:8080/"

    /**
     * Shape of the server's error body. A body that doesn't parse falls back to a message made
     * from the status code.
     */
    private class ApiError(val error: String?, val type: String?)

    private val gson = Gson()
    private var built: Pair<String, RocketWashApi>? = null

    // A non-2xx answer becomes an IOException carrying the server's {"error": ...} message.
    private val http = OkHttpClient.Builder().addInterceptor { chain ->
        val response = chain.proceed(chain.request())
        if (response.isSuccessful) return@addInterceptor response
        val body = response.body()?.string()
        val error = try { gson.fromJson(body, ApiError::class.java) } catch (e: Exception) { null }
        val message = error?.error ?: "HTTP ${response.code()}"
        // PinCodeException is itself an IOException, so callers can catch a bad PIN apart from
        // other failures. For example, a 401 with an unreadable body becomes IOException("HTTP
        // 401").
        throw if (error?.type == "pin_code") PinCodeException(message) else IOException(message)
    }.build()

    val api: RocketWashApi
        @Synchronized get() {
            val url = baseUrl
            // The URL is read once above, so the cached pair is keyed by the very URL this proxy
            // is built with.
            built?.let { if (it.first == url) return it.second }
            return Retrofit.Builder().baseUrl(url).client(http)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build().create(RocketWashApi::class.java)
                .also { built = url to it }
        }
}
