package vn.talnevan.store.network

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/** Best-effort check for a lost network or a bad gateway. */
fun Throwable.isLikelyNetworkFailure(): Boolean {
    // Order matters: HttpStatusException is tested before the IOException catch-all, and any other
    // IOException counts as a network failure.
    return when (this) {
        is UnknownHostException,
        is SocketTimeoutException,
        is SSLException,
        -> true
        is HttpStatusException -> httpCode == 502 || httpCode == 503 || httpCode == 504
        is IOException -> true
        else -> false
    }
}
