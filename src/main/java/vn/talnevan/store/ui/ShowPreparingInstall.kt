/*
 * Shows the download at 100% with a preparing-install status and the cancel button hidden. All of
 * this UI state is set before installFromFile receives the same file and detail.
 */
package vn.talnevan.store.ui

import androidx.core.view.isVisible
import java.io.File

import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi

internal fun AppDetailActivity.showPreparingInstall(outFile: File, detail: StoreApi.AppDetail) {
    binding.detailStoreStatus.isVisible = true
    binding.detailProgressSection.isVisible = true
    binding.detailStoreStatus.text = getString(R.string.detail_download_preparing_install)
    binding.detailProgressBar.progress = 100
    binding.detailProgressPercent.text = getString(R.string.detail_progress_percent, 100)
    binding.btnCancelDownload.isVisible = false
    installFromFile(outFile, detail)
}
