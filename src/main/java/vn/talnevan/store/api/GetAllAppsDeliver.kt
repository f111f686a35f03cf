/*
 * Holds one finished all-apps load result and hands it to the callback when invoked.
 */
package vn.talnevan.store.api

import vn.talnevan.store.model.StoreApp

internal class GetAllAppsDeliver(
    private val callback: (LoadResult<List<StoreApp>>) -> Unit,
    private val result: LoadResult<List<StoreApp>>,
) {
    operator fun invoke() = callback(result)
}
