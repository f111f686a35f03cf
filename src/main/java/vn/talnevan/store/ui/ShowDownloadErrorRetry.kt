/*
 * Sets Idle, hides the status and cancel views, calls hideProgressAndShowError, then toasts the
 * generic install error.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.showDownloadErrorRetry() {
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    binding.detailStoreStatus.visibility = android.view.View.GONE
    binding.btnCancelDownload.visibility = android.view.View.GONE
    hideProgressAndShowError()
    showInstallToast(getString(R.string.detail_install_error), true)
}
