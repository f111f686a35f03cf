/*
 * Ends a failed download as Idle, hides the status and cancel views, calls
 * hideProgressAndShowError and toasts the generic install error.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.showDownloadErrorFromBody() {
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    binding.detailStoreStatus.visibility = android.view.View.GONE
    binding.btnCancelDownload.visibility = android.view.View.GONE
    hideProgressAndShowError()
    showInstallToast(getString(R.string.detail_install_error), true)
}
