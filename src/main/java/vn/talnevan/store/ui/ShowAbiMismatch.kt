/*
 * Unless finishing, returns the screen to Idle, hides progress, refreshes the button and shows the
 * ABI-mismatch error toast.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.showAbiMismatch() {
    if (isFinishing) return
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    hideInstallingSection()
    appDetail?.let { updateActionButton(it) }
    showInstallToast(getString(R.string.detail_install_abi_mismatch), isError = true)
}
