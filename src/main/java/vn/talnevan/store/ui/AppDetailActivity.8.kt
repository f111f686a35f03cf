/*
 * Installs a downloaded store package from the detail screen. Files that are not .zip, .xapk or
 * .apks go straight to proceedToPackageInstaller. An archive that zipIsSingleApk accepts is copied
 * to a .apk file and installed. Other archives are unpacked on the IO dispatcher, filtered to this
 * device's splits and given a resolved package name, and their OBB files are copied before the
 * selected APKs reach the installer. detailPhase, the installing section and the action button are
 * reset together on every failure path, and filesToDeleteAfterInstall gathers the temporary files
 * the install leaves behind.
 */
package vn.talnevan.store.ui

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.InstallModePrefs
import vn.talnevan.store.util.SplitApkSelector
import vn.talnevan.store.util.XapkManifestParser
import vn.talnevan.store.util.XapkObbHelper
import vn.talnevan.store.util.XapkPackageResolver

class AppDetailActivity : AppCompatActivity() {

    lateinit var binding: ActivityAppDetailBinding
    /**
     * May be null, so every updateActionButton call is guarded with let and is skipped until the
     * detail is loaded.
     */
    var appDetail: StoreApi.AppDetail? = null

    /** Các file cần xóa sau khi install xong (file tải về .zip/.xapk và file APK đã copy). */
    val filesToDeleteAfterInstall = mutableListOf<File>()
    /**
     * Set by proceedToPackageInstaller before its preflight check, and emptied again when that
     * check fails or a split install is refused.
     */
    private var pendingInstallApkFiles: List<File> = emptyList()
    private var pendingInstallPackageName: String? = null
    /**
     * Reports the OBB copy result of the most recent unpack; installFromFile resets it at the
     * start so a value from an earlier install is never reused.
     */
    var obbCopiedForLastInstall = 0
    var pendingObbIncompleteWarning: Boolean = false

    enum class StoreDetailPhase { Idle, Downloading, Installing }

    var detailPhase: StoreDetailPhase = StoreDetailPhase.Idle
    /**
     * Chooses one of three routes by the file name's extension and the zipIsSingleApk check; only
     * the unpacking route runs off the main thread.
     */
    fun installFromFile(downloadedFile: File, detail: StoreApi.AppDetail) {
        obbCopiedForLastInstall = 0
        pendingObbIncompleteWarning = false
        filesToDeleteAfterInstall.clear()

        // Stops before touching any file, so the download is not queued for deletion, and returns
        // the screen to Idle before the permission dialog opens.
        if (needsUnknownSourceInstallSetting()) {
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            binding.detailProgressSection.visibility = View.GONE
            binding.detailStoreStatus.visibility = View.GONE
            appDetail?.let { updateActionButton(it) }
            showInstallPermissionDialog()
            return
        }

        val name = downloadedFile.name
        // The checks ignore case, so "Game.XAPK" takes the archive route.
        val isXapkOrZip = name.endsWith(".zip", ignoreCase = true) || name.endsWith(".xapk", ignoreCase = true)
        val isSplitApks = name.endsWith(".apks", ignoreCase = true)
        // Everything else is installed as is, and the downloaded file itself is queued for
        // deletion.
        if (!isXapkOrZip && !isSplitApks) {
            filesToDeleteAfterInstall.add(downloadedFile)
            proceedToPackageInstaller(listOf(downloadedFile), detail, installingUiAlreadyShown = false)
            return
        }

        // The copy keeps the archive's bytes but gives the installer a file whose name ends in
        // .apk.
        if (zipIsSingleApk(downloadedFile)) {
            val copyDir = downloadedFile.parentFile
            // parentFile is null for a bare relative path, so there is nowhere to put the copy and
            // the install ends with an error toast.
            if (copyDir == null) {
                detailPhase = StoreDetailPhase.Idle
                showInstallToast(getString(R.string.detail_install_error), isError = true)
                appDetail?.let { updateActionButton(it) }
                return
            }
            // The timestamp suffix keeps this copy from colliding with earlier ones, and overwrite
            // covers a leftover file that has the same name.
            val copyFile = File(copyDir, "install_${System.currentTimeMillis()}.apk")
            downloadedFile.copyTo(copyFile, overwrite = true)
            // Xóa file APK tạm đã copy và file .zip tải về sau khi install
            filesToDeleteAfterInstall.add(downloadedFile)
            filesToDeleteAfterInstall.add(copyFile)
            proceedToPackageInstaller(listOf(copyFile), detail, installingUiAlreadyShown = false)
            return
        }

        // The phase becomes Installing before the coroutine starts, so the screen reflects the
        // unpacking while it runs in the background.
        detailPhase = StoreDetailPhase.Installing
        binding.detailStoreStatus.visibility = View.GONE
        binding.detailProgressSection.visibility = View.GONE
        showInstallingProgress(
            getString(R.string.detail_xapk_title_unpacking),
            getString(R.string.detail_xapk_sub_unpacking),
        )
        // The coroutine is tied to the activity's lifecycle, and all UI changes switch back to the
        // main thread with withContext.
        lifecycleScope.launch(Dispatchers.IO) {
            var extractDir: File? = null
            try {
                // A null result means the extraction failed, and the downloaded archive is left in
                // place.
                extractDir = extractZipArchiveToDirectory(downloadedFile)
                if (extractDir == null) {
                    withContext(Dispatchers.Main) {
                        detailPhase = StoreDetailPhase.Idle
                        hideInstallingSection()
                        appDetail?.let { updateActionButton(it) }
                        showInstallToast(getString(R.string.detail_install_error), isError = true)
                    }
                    return@launch
                }
                // The archive is removed as soon as it has been extracted, which is why it never
                // enters the deletion list on this route.
                downloadedFile.delete()

                withContext(Dispatchers.Main) {
                    showInstallingProgress(getString(R.string.detail_state_installing_short), null)
                }

                // The manifest may be null, and then the expansion paths default to an empty list.
                val manifest = XapkManifestParser.parse(extractDir)
                val apksAll = collectSplitApksFromDirectory(extractDir)
                if (apksAll.isEmpty()) {
                    extractDir.deleteRecursively()
                    withContext(Dispatchers.Main) {
                        detailPhase = StoreDetailPhase.Idle
                        hideInstallingSection()
                        appDetail?.let { updateActionButton(it) }
                        showInstallToast(getString(R.string.detail_install_error), isError = true)
                    }
                    return@launch
                }
                // Any exception during filtering becomes null, so it is handled like a set with no
                // usable splits.
                val selected = try {
                    SplitApkSelector.filterForDevice(this@AppDetailActivity, extractDir, apksAll, manifest)
                } catch (e: Exception) {
                    null
                }
                if (selected == null) {
                    extractDir.deleteRecursively()
                    withContext(Dispatchers.Main) {
                        detailPhase = StoreDetailPhase.Idle
                        hideInstallingSection()
                        appDetail?.let { updateActionButton(it) }
                        showInstallToast(getString(R.string.detail_install_error), isError = true)
                    }
                    return@launch
                }
                val pkgResolved = XapkPackageResolver.resolve(
                    this@AppDetailActivity,
                    manifest?.packageName,
                    selected,
                    extractDir,
                    detail.package_name,
                )
                val obbCopied = XapkObbHelper.tryCopyObbFromExtract(
                    extractDir,
                    pkgResolved,
                    manifest?.expansionRelativePaths ?: emptyList(),
                )
                // extractDir is a var captured by the lambdas, so Kotlin cannot smart-cast it
                // there; this val passes the non-null directory into the main-thread block.
                val unpackedDir: File = extractDir
                withContext(Dispatchers.Main) {
                    obbCopiedForLastInstall = obbCopied.copiedCount
                    pendingObbIncompleteWarning = obbCopied.incomplete
                    // The selected APKs live inside this directory, so the whole directory is
                    // deleted after the install and not before.
                    filesToDeleteAfterInstall.add(unpackedDir)
                    // Passing true stops proceedToPackageInstaller from replacing the progress
                    // text that is already showing.
                    proceedToPackageInstaller(selected, detail, installingUiAlreadyShown = true)
                }
            } catch (e: CancellationException) {
                extractDir?.deleteRecursively()
                throw e
            } catch (e: Exception) {
                Log.e("AppDetailActivity", "xapk unpack/install prep", e)
                extractDir?.deleteRecursively()
                withContext(Dispatchers.Main) {
                    detailPhase = StoreDetailPhase.Idle
                    hideInstallingSection()
                    appDetail?.let { updateActionButton(it) }
                    showInstallToast(getString(R.string.detail_install_error), isError = true)
                }
            }
        }
    }

    /**
     * Runs a preflight check, then tries the compatibility intent, then a PackageInstaller
     * session, and uses the intent as the last fallback only for a single APK.
     */
    fun proceedToPackageInstaller(
        installApks: List<File>,
        detail: StoreApi.AppDetail,
        installingUiAlreadyShown: Boolean,
    ) {
        pendingInstallApkFiles = installApks
        pendingInstallPackageName = detail.package_name
        // A non-null result is an error message, and it aborts the install after all pending state
        // has been cleared.
        val preflightError = precheckSingleApkBeforeInstall(installApks, detail.package_name)
        if (preflightError != null) {
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            pendingInstallApkFiles = emptyList()
            pendingInstallPackageName = null
            pendingObbIncompleteWarning = false
            showInstallToast(preflightError, isError = true)
            return
        }
        detailPhase = StoreDetailPhase.Installing
        binding.detailStoreStatus.visibility = View.GONE
        if (!installingUiAlreadyShown) {
            // For several APKs the subtitle shows the count, so three splits fill the string's
            // argument with 3.
            val sub = if (installApks.size > 1) {
                getString(R.string.detail_xapk_sub_installing_splits, installApks.size)
            } else {
                null
            }
            showInstallingProgress(getString(R.string.detail_state_installing_short), sub)
        }
        // Compatibility mode applies only to single APKs; a set of splits always goes through the
        // session.
        if (InstallModePrefs.isCompatibilityModeEnabled(this) && installApks.size == 1) {
            installViaIntent(installApks.first())
            return
        }
        // A true result means the session took over the install, so nothing more happens here.
        if (installViaPackageInstaller(installApks, detail.package_name)) return
        // Không cho merge split APK tự động; split không có trong PackageInstaller session thì dừng.
        if (installApks.size > 1) {
            obbCopiedForLastInstall = 0
            pendingObbIncompleteWarning = false
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            pendingInstallApkFiles = emptyList()
            pendingInstallPackageName = null
            showInstallToast(
                getString(R.string.detail_install_split_needs_installer),
                isError = true,
            )
            return
        }
        // This fallback is reached only with exactly one APK, because larger sets returned above.
        installViaIntent(installApks.first())
    }

}
