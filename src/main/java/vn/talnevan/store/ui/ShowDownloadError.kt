package vn.talnevan.store.ui

import vn.talnevan.store.R

/**
 * Returns the screen to Idle, hides status and cancel, then reports the failure in an error toast.
 */
internal fun AppDetailActivity.showDownloadError() {
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    binding.detailStoreStatus.visibility = android.view.View.GONE
    binding.btnCancelDownload.visibility = android.view.View.GONE
    hideProgressAndShowError()
    showInstallToast(getString(R.string.detail_install_error), true)
}
