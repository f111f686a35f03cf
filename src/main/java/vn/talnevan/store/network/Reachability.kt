/*
 * Decides whether the internet is probably reachable by trying up to three blocking probes in turn
 * through StoreHttp.probeClient: a HEAD to the CMS config path, a GET to the same path, then a
 * request to a connectivity-check URL. Each probe turns any exception into false, so callers only
 * ever see a Boolean. execute() blocks the calling thread until each response or failure arrives.
 */
package vn.talnevan.store.network

import okhttp3.Request

object Reachability {
    /** HEAD {baseUrl}/config; a 405 response still counts as reachable. */
    fun probeCmsConfig(baseUrl: String): Boolean {
        val url = "${baseUrl}/config"
        val req =
                Request
                        .Builder()
                        .url(url)
                        .apply {
                            if ("YOUR_STORE_API_KEY".isNotEmpty()) {
                                header("X-Api-Key", "YOUR_STORE_API_KEY")
                            }
                        }.head()
                        .build()
        return try {
            // use closes the response. A 405 means the server answered but refused HEAD, so it
            // still proves reachability.
            StoreHttp.probeClient.newCall(req).execute().use { it.isSuccessful || it.code == 405 }
        } catch (_: Exception) {
            false
        }
    }

    /** GET {baseUrl}/config. */
    fun probeCmsConfigGet(baseUrl: String): Boolean {
        val url = "${baseUrl}/config"
        val req =
                Request
                        .Builder()
                        .url(url)
                        .apply {
                            if ("YOUR_STORE_API_KEY".isNotEmpty()) {
                                header("X-Api-Key", "YOUR_STORE_API_KEY")
                            }
                        }.get()
                        .build()
        return try {
            // Only a 2xx status counts here. This probe runs only after the HEAD probe returned
            // false.
            StoreHttp.probeClient.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /** Expects a 204 from the public connectivity check endpoint. */
    fun probeGstatic204(): Boolean {
        val req =
                Request
                        .Builder()
                        .url(System.getProperty("talnevan.connectivity.check", "https://connectivitycheck.gstatic.com/generate_204"))
                        .get()
                        .build()
        return try {
            // Only exactly 204 counts, so a portal page answering 200 with a body is treated as
            // offline.
            StoreHttp.probeClient.newCall(req).execute().use { it.code == 204 }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The checks short-circuit, so a reachable CMS costs one HEAD and a fully offline device waits
     * through three requests one after another.
     */
    fun hasInternetLikely(baseUrl: String): Boolean =
            probeCmsConfig(baseUrl) || probeCmsConfigGet(baseUrl) || probeGstatic204()
}
