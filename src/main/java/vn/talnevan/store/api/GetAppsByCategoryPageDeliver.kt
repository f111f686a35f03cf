/*
 * Holds a paged category load result and passes it to the callback when invoked.
 */
package vn.talnevan.store.api

internal class GetAppsByCategoryPageDeliver(
    private val callback: (LoadResult<StoreApi.CategoryAppsPageResult>) -> Unit,
    private val result: LoadResult<StoreApi.CategoryAppsPageResult>,
) {
    operator fun invoke() = callback(result)
}
