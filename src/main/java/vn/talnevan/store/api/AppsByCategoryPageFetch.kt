/*
 * Fetches one page of a category's apps and turns the paginated response into a LoadResult, which
 * is handed to the callback on the main thread. Any thrown error is logged and becomes an Err.
 */
package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.talnevan.store.network.isLikelyNetworkFailure

/** Apps in category — delivers one page plus the API's last page (at least 1). */
suspend fun loadCategoryAppsPage(
    categoryId: Long,
    perPage: Int,
    page: Int,
    callback: (LoadResult<StoreApi.CategoryAppsPageResult>) -> Unit,
) {
    val result: LoadResult<StoreApi.CategoryAppsPageResult> =
        try {
            // The anonymous subclass keeps the full generic type at runtime, so the fetch can be
            // given it.
            val t = object : TypeToken<StoreApi.ApiResponse<StoreApi.PaginatedApps>>() {}
            val url = "${StoreApi.getBaseUrl()}/apps?category_id=$categoryId&per_page=$perPage&page=$page"
            val wrapper = StoreApi.fetchJsonWithType(url, t.type) as? StoreApi.ApiResponse<*>
            val pag = wrapper?.data as StoreApi.PaginatedApps?
            if (pag == null) {
                // A missing wrapper or a missing data field is reported as an Err whose flag is
                // false.
                LoadResult.Err(IllegalStateException("paginated apps missing"), false)
            } else {
                val list =
                    pag.data.orEmpty()
                // The last page is raised to at least 1, so a reported 0 becomes 1.
                LoadResult.Ok(
                    StoreApi.CategoryAppsPageResult(
                        list,
                        page,
                        pag.lastPage.coerceAtLeast(1),
                    ),
                )
            }
        } catch (e: Throwable) {
            StoreApi.logFailure("getAppsByCategoryPage($categoryId, page=$page)", e)
            LoadResult.Err(e, isLikelyNetworkFailure(e))
        }
    withContext(Dispatchers.Main) { callback(result) }
}
