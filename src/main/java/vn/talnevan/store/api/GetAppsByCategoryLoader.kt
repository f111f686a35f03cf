/*
 * Runs the category query, wraps success or any throwable in a LoadResult, then delivers it on the
 * main dispatcher.
 */
package vn.talnevan.store.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.network.isLikelyNetworkFailure

/**
 * Fetch apps filtered by category ID.
 */
internal class GetAppsByCategoryLoader(
    private val categoryId: Long,
    private val callback: (LoadResult<List<StoreApp>>) -> Unit,
) {
    suspend operator fun invoke() {
        val result: LoadResult<List<StoreApp>> = try {
            // The filter is passed as the query string, e.g. categoryId 7 gives "category_id=7".
            LoadResult.Ok(StoreApi.fetchAllAppsQuery("category_id=$categoryId"))
        } catch (e: Throwable) {
            StoreApi.logFailure("getAppsByCategory($categoryId)", e)
            // Flags whether the failure looks network-related.
            LoadResult.Err(e, isLikelyNetworkFailure(e))
        }
        withContext(Dispatchers.Main) { GetAppsByCategoryDeliver(callback, result)() }
    }
}
