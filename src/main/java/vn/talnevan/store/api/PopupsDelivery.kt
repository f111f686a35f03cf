package vn.talnevan.store.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hands the popup load result to [callback] on the main thread. */
internal suspend fun popupsDelivery(
    result: LoadResult<List<StoreApi.StorePopupData>>,
    callback: (LoadResult<List<StoreApi.StorePopupData>>) -> Unit,
) {
    // Only the callback switches threads. The result arrives already built.
    withContext(Dispatchers.Main) { callback(result) }
}
