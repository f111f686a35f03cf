/*
 * Bundles a category load result with its callback, delivering it when invoked.
 */
package vn.talnevan.store.api

import vn.talnevan.store.model.StoreApp

internal class GetAppsByCategoryDeliver(
    private val callback: (LoadResult<List<StoreApp>>) -> Unit,
    private val result: LoadResult<List<StoreApp>>,
) {
    operator fun invoke() = callback(result)
}
