/*
 * Retries a request that fails with an IOException up to three more times, sleeping 1, 2 and then
 * 4 seconds between tries, and rethrows the fourth failure. HTTP error responses return without
 * any retry.
 */
package vn.talnevan.store.network

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/** Failed/flaky network: retry before surfacing an error. */
class RetryOnIOExceptionInterceptor : Interceptor {
    private val delayMs = longArrayOf(1_000L, 2_000L, 4_000L)

    override fun intercept(chain: Interceptor.Chain): Response {
        var lastIo: IOException? = null
        for (attempt in 0..3) {
            try {
                return chain.proceed(chain.request())
            } catch (e: IOException) {
                lastIo = e
                if (attempt == 3) throw e
                Thread.sleep(delayMs[attempt])
            }
        }
        throw lastIo ?: IOException("retry")
    }
}
