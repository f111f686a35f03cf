package vn.talnevan.store.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.network.isLikelyNetworkFailure

/**
 * Fetch all apps with an empty query and deliver them on the main thread.
 */
internal class GetAllAppsLoader(
    private val callback: (LoadResult<List<StoreApp>>) -> Unit,
) {
    suspend operator fun invoke() {
        // Any throwable, including cancellation, becomes an Err instead of escaping to the caller.
        val result: LoadResult<List<StoreApp>> = try {
            LoadResult.Ok(StoreApi.fetchAllAppsQuery(""))
        } catch (e: Throwable) {
            StoreApi.logFailure("getAllApps", e)
            LoadResult.Err(e, isLikelyNetworkFailure(e))
        }
        // The callback always runs on the main dispatcher, whether the fetch succeeded or failed.
        withContext(Dispatchers.Main) { GetAllAppsDeliver(callback, result)() }
    }
}
