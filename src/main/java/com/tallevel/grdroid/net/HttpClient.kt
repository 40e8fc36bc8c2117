/*
 * Holds the one OkHttpClient that downloads share. It is built lazily the first time HttpClient()
 * is invoked. The client includes an interceptor that adds cache and user-agent headers while
 * networkIsAvailable is true. The interceptor also turns I/O failures into a synthetic 504
 * response. setUpCache installs a disk cache and rebuilds the client if it already exists.
 */
package com.tallevel.grdroid.net

import com.tallevel.grdroid.log.Log
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Holder of the shared OkHttpClient
 */
object HttpClient {

    private const val TAG = "OkHttpClient"
    /**
     * Reading this before invoke() runs throws UninitializedPropertyAccessException.
     */
    private lateinit var httpClient: OkHttpClient
    private var cache: Cache? = null

    /**
     * When false, requests go out unchanged, without the added headers.
     */
    var networkIsAvailable = true

    /**
     * Calling HttpClient() builds the shared client on first use; the client property relies on this
     * having happened first.
     */
    operator fun invoke(): HttpClient {
        if (!::httpClient.isInitialized) {
            val logging = HttpLoggingInterceptor { }
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS)

            // If setUpCache has not run, cache is null and the client caches nothing.
            httpClient = OkHttpClient.Builder()
                .addInterceptor(HeadersCacheInterceptor()) //request & response
                .cache(cache)
                .build()
        }

        Log.d(TAG, if (cache == null) "Cache no habilitado" else "Cache habilitado")
        return this
    }

    fun setUpCache(cacheLocation: File) {
        // 150 × 1024 × 1024 = 157,286,400 bytes.
        cache = Cache(
            cacheLocation,
            150L * 1024 * 1024 // 150 MB
        )

        if (::httpClient.isInitialized) {
            // newBuilder keeps the existing interceptor and swaps in the new cache.
            httpClient = httpClient.newBuilder().cache(cache).build()
        }
    }

    @get:Throws(IllegalStateException::class)
    val client: OkHttpClient get() {
        // Only logs. The return below still throws if invoke() has not run.
        if (!::httpClient.isInitialized) {
            Log.e(TAG, "OkHttpClient was not initialized. Do not call getClient() directly, but after invoking HttpClient.")
        }
        return httpClient
    }

    class HeadersCacheInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Responses may be reused from the cache for 180 seconds.
            val cacheControl = "max-age=180"

            try {
                return if (networkIsAvailable) {
                    chain.proceed(
                        chain.request().newBuilder()
                            .addHeader("Cache-Control", cacheControl)
                            .addHeader("User-Agent", getUserAgent())
                            .build()
                        )
                } else {
                    chain.proceed(chain.request())
                }
            } catch (e: IOException) {
                // Callers get a 504 with an empty body instead of an exception. Downloader treats
                // this as a failed response.
                return Response.Builder().networkResponse(null)
                    .code(504)  //HTTP_GATEWAY_TIMEOUT
                    .body("".toResponseBody())
                    .protocol(Protocol.HTTP_1_1)
                    .message("Error de red").request(chain.request()).build()
            }
        }
    }

    fun getUserAgent(): String {
        return try {
            // Any exception here falls back to the fixed agent string.
            System.getProperty("http.agent")
        } catch (e: Exception) {
            "okhttp/Android"
        }
    }
}
