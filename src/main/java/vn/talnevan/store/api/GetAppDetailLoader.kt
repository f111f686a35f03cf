package vn.talnevan.store.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.network.isLikelyNetworkFailure

/**
 * Fetch a single app by [appKey] and deliver the inner [StoreApi.AppDetail] from
 * `ApiResponse.data` on the main thread.
 */
internal class GetAppDetailLoader(
    private val appKey: String,
    private val callback: (LoadResult<StoreApi.AppDetail?>) -> Unit,
) {
    suspend operator fun invoke() {
        val result: LoadResult<StoreApi.AppDetail?> = try {
            // ApiResponse<AppDetail> — i.e. the full envelope, then take `.data`
            val type = AppDetailResponseType().type
            // A response of another shape makes the safe cast yield null rather than throw.
            val resp = StoreApi.fetchJsonWithType(
                "${StoreApi.getBaseUrl()}/apps/$appKey",
                type,
            ) as? StoreApi.ApiResponse<StoreApi.AppDetail>
            // A null envelope or null data still gives Ok, so callers must handle Ok with no
            // detail.
            LoadResult.Ok(resp?.data)
        } catch (e: Throwable) {
            // The app key is included in the log tag so failures can be told apart per app.
            StoreApi.logFailure("getAppDetail($appKey)", e)
            LoadResult.Err(e, isLikelyNetworkFailure(e))
        }
        withContext(Dispatchers.Main) { GetAppDetailDeliver(callback, result)() }
    }
}
