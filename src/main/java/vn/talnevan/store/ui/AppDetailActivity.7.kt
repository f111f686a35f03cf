/*
 * Runs the install flow for one store app on a detail screen. installApp first checks the
 * unknown-sources setting, then any missing legacy storage permissions; when either is needed, it
 * parks the detail in a pending field and shows a dialog. startDownload resets the progress UI,
 * removes older downloads for the package and hands off to downloadAndInstall on the IO
 * dispatcher. Request code 1001 links the storage dialog to onRequestPermissionsResult, which
 * resumes the parked download. detailPhase and downloadCancelled are shared between the UI and the
 * background download, and the two hide helpers return the screen to Idle.
 */
package vn.talnevan.store.ui

import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.InstallUnknownSourcesUi
import vn.talnevan.store.util.PackageDownloadNaming
import vn.talnevan.store.util.RuntimePermissions

class AppDetailActivity : AppCompatActivity() {

    companion object

    private lateinit var binding: ActivityAppDetailBinding

    /** Chi tiết app đang hiển thị. */
    private var appDetail: StoreApi.AppDetail? = null

    /** Nhấn Install → kiểm tra quyền rồi tải xuống. */
    private fun installApp(detail: StoreApi.AppDetail) {
        // The unknown-sources check runs first and returns early, so storage permissions are not
        // checked until a later installApp call.
        if (needsUnknownSourceInstallSetting()) {
            pendingInstallAfterUnknownSources = detail
            showInstallPermissionDialog()
            return
        }
        // Only permissions not yet granted are kept; if the legacy list is empty, the download
        // starts directly.
        val missing = RuntimePermissions.legacyStoragePermissionsIfNeeded()
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            pendingInstallDetail = detail
            showStoragePermissionDialog(missing)
            return
        }
        startDownload(detail)
    }

    private fun startDownload(detail: StoreApi.AppDetail) {
        // A detail without current_version returns silently and leaves the UI untouched.
        val version = detail.current_version ?: return
        val downloadUrl = version.download_url

        // The flag is cleared so an earlier cancel cannot stop this new download. The cancel
        // button only sets the flag, so the download code has to poll it.
        downloadCancelled = false
        detailPhase = StoreDetailPhase.Downloading
        binding.detailInstallingSection.visibility = View.GONE
        binding.btnAction.visibility = View.GONE
        binding.detailInstalledActions.visibility = View.GONE
        binding.detailStoreStatus.visibility = View.VISIBLE
        binding.detailStoreStatus.text = getString(R.string.detail_downloading, 0)
        binding.detailProgressSection.visibility = View.VISIBLE
        binding.detailProgressBar.progress = 0
        binding.detailProgressPercent.text = "0%"
        binding.detailProgressSpeed.text = getString(R.string.detail_progress_speed, "—")
        binding.detailProgressSize.text = "0 MB / 0 MB"
        binding.btnCancelDownload.visibility = View.VISIBLE
        binding.btnCancelDownload.setOnClickListener { downloadCancelled = true }
        // Posting defers the focus request until after layout, and it is skipped if the activity
        // is finishing.
        binding.root.post { if (!isFinishing) binding.btnCancelDownload.requestFocus() }

        // Falls back to cacheDir when external files storage is unavailable.
        val dir = getExternalFilesDir(null) ?: cacheDir
        // Removes earlier downloads of the same package by prefix. The trailing underscore keeps
        // "download_com.a_" from matching files of "com.ab". A null listFiles result skips this
        // step.
        dir.listFiles()?.filter { it.isFile && it.name.startsWith("download_${detail.package_name}_") }?.forEach { it.delete() }
        // The millisecond timestamp makes each file name unique, for example
        // download_com.example_<millis> followed by the extension derived from package_type and
        // the URL.
        val opaqueStem = "download_${detail.package_name}_${System.currentTimeMillis()}"
        val saveFile = File(dir, opaqueStem + PackageDownloadNaming.fileExtensionFromVersion(version.package_type, downloadUrl))

        // Launched in lifecycleScope, so the work ends with the activity, and it runs off the main
        // thread.
        lifecycleScope.launch(Dispatchers.IO) {
            downloadAndInstall(downloadUrl, saveFile, version.package_type, dir, opaqueStem, detail)
        }
    }

    /**
     * Returns to Idle and hides all progress views. The action button is refreshed only when
     * appDetail is set.
     */
    private fun hideProgressAndRestoreButton() {
        detailPhase = StoreDetailPhase.Idle
        hideInstallingSection()
        binding.detailProgressSection.visibility = View.GONE
        binding.detailStoreStatus.visibility = View.GONE
        binding.btnCancelDownload.visibility = View.GONE
        appDetail?.let { updateActionButton(it) }
    }

    /**
     * Puts the screen back into the same Idle state as hideProgressAndRestoreButton.
     */
    private fun hideProgressAndShowError() {
        detailPhase = StoreDetailPhase.Idle
        hideInstallingSection()
        binding.detailProgressSection.visibility = View.GONE
        binding.detailStoreStatus.visibility = View.GONE
        binding.btnCancelDownload.visibility = View.GONE
        appDetail?.let { updateActionButton(it) }
    }

    /**
     * Uses applicationContext so the toast does not hold the activity. Errors show for the long
     * duration and other messages for the short one.
     */
    private fun showInstallToast(message: String, isError: Boolean) {
        // Hiện toast sau 280ms, bỏ qua nếu activity đang finish
        val appCtx = applicationContext
        binding.root.postDelayed({
            if (isFinishing) return@postDelayed
            try {
                Toast.makeText(appCtx, message, if (isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {
                // Bỏ qua lỗi khi hiện toast
            }
        }, 280)
    }

    /** Dialog yêu cầu cho phép cài từ nguồn không xác định (Unknown sources). */
    private fun showInstallPermissionDialog() {
        if (isFinishing) return
        val dlgView = layoutInflater.inflate(R.layout.dialog_install_unknown_sources, null)
        val dialog = AlertDialog.Builder(this, R.style.Theme_TalnevanStore_AppCompat_Dialog)
            .setView(dlgView)
            .setCancelable(true)
            .create()
        // Clearing the pending detail on cancel means nothing resumes after the dialog is
        // dismissed this way.
        dialog.setOnCancelListener { pendingInstallAfterUnknownSources = null }
        InstallUnknownSourcesUi.bindInstallUnknownSourcesActionCard(this, dlgView,
            onOpenSettings = { openInstallPermissionSettings(dialog) },
            onSettingsUnavailable = {
                showInstallToast(getString(R.string.permission_install_unknown_open_failed), true)
            },
            onLater = {
                pendingInstallAfterUnknownSources = null
                dialog.dismiss()
            })
        dialog.show()
        // Called after show(), because the dialog window exists only once the dialog is shown.
        InstallUnknownSourcesUi.applyWideToolDialogWindow(this, dialog)
        dlgView.findViewById<Button>(R.id.install_perm_btn_open_settings).requestFocus()
    }

    /** Dialog xin quyền bộ nhớ khi cài từ in-app. */
    private fun showStoragePermissionDialog(missingPermissions: List<String>) {
        // Does nothing when there is no missing permission to ask for.
        if (isFinishing || missingPermissions.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_storage_title)
            .setMessage(R.string.permission_storage_message)
            .setPositiveButton(R.string.permission_btn_allow) { _, _ ->
                ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), 1001)
            }
            .setNegativeButton(R.string.permission_btn_later) { _, _ ->
                pendingInstallDetail = null
                showInstallToast(getString(R.string.detail_install_error), true)
            }
            .setCancelable(true)
            .setOnCancelListener { pendingInstallDetail = null }
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 1001) return
        // A result with no parked detail is ignored. Clearing the detail before acting stops a
        // repeated result from starting a second download.
        val detail = pendingInstallDetail ?: return
        pendingInstallDetail = null
        // An empty grantResults array counts as a denial, as does any single permission not
        // granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startDownload(detail)
        } else {
            showInstallToast(getString(R.string.detail_install_error), true)
        }
    }

    /**
     * Tracks what the detail screen is doing; startDownload sets Downloading and the hide helpers
     * set Idle.
     */
    private enum class StoreDetailPhase {
        Idle,
        Downloading,
        Installing,
    }

    private var downloadCancelled = false
    private var detailPhase = StoreDetailPhase.Idle
    /**
     * Set only while the storage dialog or its permission request is outstanding.
     */
    private var pendingInstallDetail: StoreApi.AppDetail? = null
    /**
     * Holds the detail while the unknown-sources dialog is open; cancel and Later clear it.
     */
    private var pendingInstallAfterUnknownSources: StoreApi.AppDetail? = null
    /** File tải về → xóa sau khi cài xong để không giữ lại local. */
    private val filesToDeleteAfterInstall = mutableListOf<java.io.File>()

    /**
     * Each file is deleted on its own so a failure does not stop the rest. The list is cleared
     * afterwards even for files that could not be removed.
     */
    private fun deletePendingInstallFiles() {
        for (file in filesToDeleteAfterInstall) {
            try {
                if (file.exists()) {
                    file.delete()
                }
            } catch (_: Exception) {
                // Bỏ qua file không xóa được
            }
        }
        filesToDeleteAfterInstall.clear()
    }

}
