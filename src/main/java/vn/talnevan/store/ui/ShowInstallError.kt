/*
 * Unless finishing, returns the screen to Idle, hides progress, refreshes the button and shows the
 * generic install-error toast.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.showInstallError() {
    if (isFinishing) return
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    hideInstallingSection()
    appDetail?.let { updateActionButton(it) }
    showInstallToast(getString(R.string.detail_install_error), isError = true)
}
