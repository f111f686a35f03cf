package vn.talnevan.store.api

import vn.talnevan.store.model.StoreApp

/** Không gọi mạng: trả về danh sách rỗng. */
fun loadEmptySearch(callback: (LoadResult<List<StoreApp>>) -> Unit) {
    // Calls back at once on the caller's thread, with no suspension.
    callback(LoadResult.Ok(emptyList()))
}
