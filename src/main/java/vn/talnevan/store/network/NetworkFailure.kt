/*
 * Classifies a throwable as a likely network or gateway failure: DNS, timeout and TLS errors and
 * any other IOException return true, while HTTP errors count only for 502, 503 or 504.
 */
package vn.talnevan.store.network

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/** Best-effort check for a lost network or a bad gateway. */
fun isLikelyNetworkFailure(t: Throwable): Boolean {
    return when (t) {
        is UnknownHostException,
        is SocketTimeoutException,
        is SSLException,
        -> true
        is HttpStatusException -> t.httpCode == 502 || t.httpCode == 503 || t.httpCode == 504
        is IOException -> true
        else -> false
    }
}
