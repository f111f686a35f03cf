/*
 * Fetches the store configuration and passes it to the callback on the main dispatcher, turning
 * any throwable into an Err with a network-failure flag.
 */
package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.network.isLikelyNetworkFailure

suspend fun loadStoreConfig(callback: (LoadResult<StoreApi.StoreConfigData?>) -> Unit) {
    val result = try {
        val type = object : TypeToken<StoreApi.ApiResponse<StoreApi.StoreConfigData>>() {}.type
        val response = StoreApi.fetchJsonWithType("${StoreApi.getBaseUrl()}/config", type) as? StoreApi.ApiResponse<StoreApi.StoreConfigData>
        // Ok may carry null when the cast fails or the response or its data is null, so callers
        // must handle that case.
        LoadResult.Ok(response?.data)
    } catch (e: Throwable) {
        StoreApi.logFailure("getStoreConfig", e)
        LoadResult.Err(e, isLikelyNetworkFailure(e))
    }

    withContext(Dispatchers.Main) {
        callback(result)
    }
}
