/*
 * Ends a failed download on the detail screen. Each overload sets the Idle phase, hides the status
 * and cancel views, calls hideProgressAndShowError, then shows an error toast; only the exception
 * overload picks its message.
 */
package vn.talnevan.store.ui

import androidx.core.view.isVisible
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import vn.talnevan.store.R

internal fun AppDetailActivity.showDownloadError() {
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    binding.detailStoreStatus.visibility = android.view.View.GONE
    binding.btnCancelDownload.visibility = android.view.View.GONE
    hideProgressAndShowError()
    showInstallToast(getString(R.string.detail_install_error), true)
}

internal fun AppDetailActivity.showDownloadError(e: Exception) {
    detailPhase = AppDetailActivity.StoreDetailPhase.Idle
    binding.detailStoreStatus.isVisible = false
    binding.btnCancelDownload.isVisible = false
    hideProgressAndShowError()
    // Timeouts and unresolved hosts get the check-your-connection message, and any other exception
    // falls back to the generic install error.
    val msg = when (e) {
        is SocketTimeoutException,
        is UnknownHostException -> getString(R.string.network_error_check_connection)
        else -> getString(R.string.detail_install_error)
    }
    showInstallToast(msg, true)
}
