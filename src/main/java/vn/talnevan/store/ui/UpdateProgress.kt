/*
 * Refreshes the download progress views from one progress report, and switches to an indeterminate
 * display when contentLength is not positive.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.updateProgress(
    contentLength: Long,
    percent: Int,
    bytesPerSecond: Long,
    totalRead: Long
) {
    binding.detailStoreStatus.text = if (contentLength > 0) {
        getString(R.string.detail_downloading, percent)
    } else {
        getString(R.string.detail_downloading_indeterminate)
    }
    // Without a known length, the bar and percent stay at 0 and the caller's percent is ignored.
    binding.detailProgressBar.progress = if (contentLength > 0) percent else 0
    binding.detailProgressPercent.text = getString(R.string.detail_progress_percent, if (contentLength > 0) percent else 0)
    binding.detailProgressSpeed.text = getString(R.string.detail_progress_speed, formatSize(bytesPerSecond))
    // An unknown total shows an em dash in place of the total size.
    binding.detailProgressSize.text = getString(
        R.string.detail_progress_size,
        formatSize(totalRead),
        if (contentLength > 0) formatSize(contentLength) else "\u2014"
    )
}
