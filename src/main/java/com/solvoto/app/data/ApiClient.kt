package com.solvoto.app.data

import com.solvoto.app.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    @Volatile private var retrofit: StocktakeApi? = null

    /**
     * Cold-start allowance. Sign-in is given longer timeouts so it can wait for the portal to
     * wake up. Everything else keeps the normal short timeouts so a dead network still fails
     * straight away.
     */
    private const val WAKE_CONNECT_SECONDS = 20
    private const val WAKE_READ_SECONDS = 90

    /** Sign-in paths get the patient timeout settings above. */
    private val coldStartInterceptor = Interceptor { chain ->
        val req = chain.request()
        // The match is on the encoded path suffix, so a base URL with a path prefix still matches
        // and query strings are ignored.
        if (req.url.encodedPath.endsWith("/api/login")) {
            // These chain timeouts override the client defaults for this call only. The write
            // timeout stays at 10 seconds.
            chain
                .withConnectTimeout(WAKE_CONNECT_SECONDS, TimeUnit.SECONDS)
                .withReadTimeout(WAKE_READ_SECONDS, TimeUnit.SECONDS)
                .proceed(req)
        } else {
            chain.proceed(req)
        }
    }

    /**
     * Built once and shared by every Retrofit instance, so pointAt never rebuilds the interceptors
     * or connection pool.
     */
    private val client: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor()
            // Logging is switched off; a body log would print the password.
            .apply { level = HttpLoggingInterceptor.Level.NONE }

        // Sent on EVERY request, not just sign-in.
        val versionHeader = Interceptor { chain ->
            val req = chain.request().newBuilder()
                .header("X-App-Version", BuildConfig.VERSION_CODE.toString())
                .build()
            chain.proceed(req)
        }

        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(versionHeader)
            .addInterceptor(coldStartInterceptor)
            .addInterceptor(logging)
            .build()
    }

    @Volatile private var baseUrl: String = "https://app.stocktake.example/"

    /**
     * Point the client at a different portal.
     * A change takes effect on the next use of [api].
     */
    fun pointAt(url: String) {
        // Skips the reset only when the URL is unchanged and an instance already exists.
        if (url == baseUrl && retrofit != null) return
        synchronized(this) {
            baseUrl = url
            retrofit = null
        }
    }

    /** The portal currently being talked to. */
    fun getCurrentBaseUrl(): String = baseUrl

    val api: StocktakeApi
        get() {
            val existing = retrofit
            if (existing != null) return existing
            // The second null check inside the lock stops two threads building separate instances.
            return synchronized(this) {
                retrofit ?: Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(StocktakeApi::class.java)
                    .also { retrofit = it }
            }
        }

    fun bearer(token: String) = "Bearer $token"
}
