/*
 * Fills in the progress views once the last bytes are read: the size, a zero speed, the finishing
 * status and the final percent.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.updateFinalProgress(totalRead: Long, contentLength: Long) {
    // When contentLength is zero or negative, both numbers in the size text come from totalRead,
    // so the total shown equals what was read.
    binding.detailProgressSize.text = getString(
        R.string.detail_progress_size,
        formatSize(totalRead),
        if (contentLength > 0) formatSize(contentLength) else formatSize(totalRead)
    )
    binding.detailProgressSpeed.text = getString(R.string.detail_progress_speed, formatSize(0L))
    binding.detailStoreStatus.text = getString(R.string.detail_download_finishing_file)
    if (contentLength > 0) {
        val finalPercent = downloadPercentShown(totalRead, contentLength)
        binding.detailProgressBar.progress = finalPercent
        binding.detailProgressPercent.text = getString(R.string.detail_progress_percent, finalPercent)
    } else {
        // Unknown total size: the finished download is shown as complete
        binding.detailProgressBar.progress = 100
        binding.detailProgressPercent.text = getString(R.string.detail_progress_percent, 100)
    }
}
