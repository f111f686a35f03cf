/*
 * Fetches the category list and hands it to the callback as a LoadResult on the main thread. Any
 * thrown error is logged and wrapped as an Err.
 */
package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.model.StoreCategory
import vn.talnevan.store.network.isLikelyNetworkFailure

suspend fun loadCategories(callback: (LoadResult<List<StoreCategory>>) -> Unit) {
    val result: LoadResult<List<StoreCategory>> =
        try {
            val t = object : TypeToken<StoreApi.ApiResponse<List<StoreCategory>>>() {}
            val wrapper = StoreApi.fetchJsonWithType("${StoreApi.getBaseUrl()}/categories", t.type) as? StoreApi.ApiResponse<*>
            // A null wrapper or null data yields an empty list, so the result is still Ok.
            @Suppress("UNCHECKED_CAST") val list = (wrapper?.data as List<StoreCategory>?).orEmpty()
            LoadResult.Ok(list)
        } catch (e: Throwable) {
            StoreApi.logFailure("getCategories", e)
            LoadResult.Err(e, isLikelyNetworkFailure(e))
        }
    withContext(Dispatchers.Main) { callback(result) }
}
