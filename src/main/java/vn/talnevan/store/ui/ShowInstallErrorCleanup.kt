/*
 * Unless finishing, returns to Idle, hides progress, refreshes the button if details exist, and
 * shows the generic install-error toast.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.showInstallErrorCleanup() {
    if (isFinishing) return
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    hideInstallingSection()
    appDetail?.let { updateActionButton(it) }
    showInstallToast(getString(R.string.detail_install_error), isError = true)
}
