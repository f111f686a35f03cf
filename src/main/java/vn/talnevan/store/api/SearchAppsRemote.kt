/*
 * Searches store apps by a text query and passes the result to the callback on the main
 * dispatcher, with failures as Err.
 */
package vn.talnevan.store.api

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.network.isLikelyNetworkFailure

suspend fun loadSearchApps(q: String, callback: (LoadResult<List<StoreApp>>) -> Unit) {
    val result = try {
        // UTF-8 URL-encoding keeps spaces and reserved characters from breaking the query string;
        // for example, "a b" becomes "a+b".
        val enc = URLEncoder.encode(q, StandardCharsets.UTF_8.name())
        LoadResult.Ok(StoreApi.fetchAllAppsQuery("q=$enc"))
    } catch (e: Throwable) {
        StoreApi.logFailure("searchApps", e)
        LoadResult.Err(e, isLikelyNetworkFailure(e))
    }

    withContext(Dispatchers.Main) {
        callback(result)
    }
}
