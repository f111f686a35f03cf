/*
 * Returns the detail screen to Idle, hiding the status and cancel views and restoring the button,
 * unless the activity is finishing.
 */
package vn.talnevan.store.ui

import androidx.core.view.isVisible

internal fun AppDetailActivity.finishDownloadUi() {
    if (!isFinishing) {
        detailPhase = AppDetailActivity.StoreDetailPhase.Idle
        binding.detailStoreStatus.isVisible = false
        binding.btnCancelDownload.isVisible = false
        hideProgressAndRestoreButton()
    }
}
