/*
 * Pairs a detail load result with its callback, passing it on when invoked.
 */
package vn.talnevan.store.api

internal class GetAppDetailDeliver(
    private val callback: (LoadResult<StoreApi.AppDetail?>) -> Unit,
    private val result: LoadResult<StoreApi.AppDetail?>,
) {
    operator fun invoke() = callback(result)
}
