/*
 * Fetches featured items, converts each one to a StoreApp with toStoreApp, and hands the
 * LoadResult to the callback on the main thread. Thrown errors are logged and wrapped as an Err.
 */
package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.network.isLikelyNetworkFailure

suspend fun loadFeaturedApps(callback: (LoadResult<List<StoreApp>>) -> Unit) {
    val result: LoadResult<List<StoreApp>> =
        try {
            val t = object : TypeToken<StoreApi.ApiResponse<List<StoreApi.FeaturedItem>>>() {}
            val wrapper = StoreApi.fetchJsonWithType("${StoreApi.getBaseUrl()}/apps/featured", t.type) as? StoreApi.ApiResponse<*>
            // When data is absent, the result is an empty Ok list rather than an error.
            @Suppress("UNCHECKED_CAST") val list = wrapper?.data as List<StoreApi.FeaturedItem>?
            LoadResult.Ok(list?.map { it.toStoreApp() } ?: emptyList())
        } catch (e: Throwable) {
            StoreApi.logFailure("getFeaturedApps", e)
            LoadResult.Err(e, isLikelyNetworkFailure(e))
        }
    withContext(Dispatchers.Main) { callback(result) }
}
