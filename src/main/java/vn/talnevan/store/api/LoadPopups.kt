/*
 * Fetches store popups, optionally only the uninstall ones, and passes an Ok or Err result to the
 * callback on the main dispatcher.
 */
package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.network.isLikelyNetworkFailure

suspend fun loadPopups(
    whenUninstall: Boolean,
    callback: (LoadResult<List<StoreApi.StorePopupData>>) -> Unit,
) {
    val result = try {
        val query = if (whenUninstall) "?when=uninstall" else ""
        val type = object : TypeToken<StoreApi.ApiResponse<List<StoreApi.StorePopupData?>>>() {}.type
        val url = "${StoreApi.getBaseUrl()}/popup$query"
        val response = StoreApi.fetchJsonWithType(url, type) as? StoreApi.ApiResponse<List<StoreApi.StorePopupData?>>
        // A failed cast, a null response, null data or null list entries give an empty or shorter
        // list, not an error.
        val data = response?.data?.filterNotNull() ?: emptyList()
        LoadResult.Ok(data)
    } catch (e: Throwable) {
        StoreApi.logFailure("getPopups", e)
        LoadResult.Err(e, isLikelyNetworkFailure(e))
    }
    // The callback runs outside the try, so any exception it throws is not caught here.
    withContext(Dispatchers.Main) {
        callback(result)
    }
}
