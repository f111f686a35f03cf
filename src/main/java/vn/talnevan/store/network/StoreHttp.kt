/*
 * Builds three OkHttpClient instances once, when the object is first used, each with its own
 * connect and read timeouts, and only jsonClient adds the retry interceptor.
 */
package vn.talnevan.store.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Shared OkHttp clients: JSON/API calls (retried), reachability probes (short, no retry), downloads. */
object StoreHttp {
    val jsonClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(RetryOnIOExceptionInterceptor())
        .build()

    val probeClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * The five-minute read timeout limits the wait between reads of the body, not the length of
     * the whole download.
     */
    val downloadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()
}
