/*
 * Completes install preparation for an extracted package directory, then hands the filtered APK
 * list to the package installer. If the activity is finishing, the directory is deleted at once
 * and nothing else runs.
 */
package vn.talnevan.store.ui

import java.io.File
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.util.XapkObbCopyResult

internal fun AppDetailActivity.finishInstallPrep(
    dir: File,
    obbResult: XapkObbCopyResult,
    filtered: List<File>,
    detail: StoreApi.AppDetail,
) {
    if (isFinishing) {
        dir.deleteRecursively()
        return
    }
    // Kept for deletion after install; the OBB copy count and warning flag are stored for later
    // use.
    filesToDeleteAfterInstall.add(dir)
    obbCopiedForLastInstall = obbResult.copiedCount
    pendingObbIncompleteWarning = obbResult.shouldWarnIncompleteOrBlockedCopy()

    // More than one file means several APKs are installed together, so the subtitle shows their
    // count.
    val subtitle = if (filtered.size > 1) {
        getString(R.string.detail_xapk_sub_installing_splits, filtered.size)
    } else {
        getString(R.string.detail_xapk_sub_push_install)
    }
    showInstallingProgress(
        title = getString(R.string.detail_state_installing_short),
        subtitle = subtitle,
    )
    // Passing true stops proceedToPackageInstaller from replacing the progress
    // text that is already showing.
    proceedToPackageInstaller(filtered, detail, installingUiAlreadyShown = true)
}
