/*
 * Unless finishing, resets to Idle, hides progress, refreshes the button when details are loaded
 * and shows the install-error toast.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.showInstallErrorRetry() {
    if (isFinishing) return
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    hideInstallingSection()
    appDetail?.let { updateActionButton(it) }
    showInstallToast(getString(R.string.detail_install_error), isError = true)
}
