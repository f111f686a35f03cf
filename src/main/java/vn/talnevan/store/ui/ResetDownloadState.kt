/*
 * Returns the detail screen to Idle, hides the status and cancel views, then calls
 * hideProgressAndRestoreButton.
 */
package vn.talnevan.store.ui

internal fun AppDetailActivity.resetDownloadState() {
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    binding.detailStoreStatus.visibility = android.view.View.GONE
    binding.btnCancelDownload.visibility = android.view.View.GONE
    hideProgressAndRestoreButton()
}
