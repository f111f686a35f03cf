/*
 * Shows the detail screen for one store app and drives its download and install flow. onCreate
 * resolves the lookup key from the intent, registers package added and removed receivers, wires
 * focus and scroll behaviour, then loads the detail. detailPhase records whether the screen is
 * idle, downloading or installing, and onResume uses it to restore the matching UI section. The
 * install result comes back through onActivityResult, which resets the pending install state,
 * deletes the downloaded files and reports success or an inferred failure. An install that was
 * waiting on the unknown-sources setting is restarted from onResume once that setting no longer
 * blocks it.
 */
package vn.talnevan.store.ui

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.PagerSnapHelper
import java.io.File
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.PendingUninstallTracker

class AppDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_APP_KEY = "app_key"
        const val EXTRA_APP_NAME = "app_name"
        private const val TAG = "AppDetailActivity"
        private const val REQUEST_STORAGE_PERMISSION = 1001
        /**
         * onActivityResult only handles results that carry this request code.
         */
        private const val INSTALL_REQUEST_CODE = 1002
    }

    internal lateinit var binding: ActivityAppDetailBinding
    /**
     * Empty means no usable app was passed, and onCreate finishes at once.
     */
    private var appLookupKey: String = ""
    private var appDetail: StoreApi.AppDetail? = null
    private var downloadCancelled = false
    /** Khi đặt, kết quả trả về từ trình cài đặt được bỏ qua một lần. */
    private var installAwaitingPackageInstallerUserAction = false
    private var installResultReceiver: BroadcastReceiver? = null
    private var pendingInstallDetail: StoreApi.AppDetail? = null
    /** Gói đang chờ cài, dùng khi nhận kết quả từ trình cài đặt. */
    private var pendingInstallPackageName: String? = null
    /** Danh sách file đã tải, dùng để suy ra thông báo khi cài không thành công. */
    private var pendingInstallApkFiles: List<File> = emptyList()
    /** Sau khi mở cài đặt "Cho phép kho này" khi cài APNK, sẽ tự [installApp] lại trong [onResume]. */
    private var pendingInstallAfterUnknownSources: StoreApi.AppDetail? = null
    /** Số OBB đã copy sang `Android/obb` cho lần cài gần nhất. */
    internal var obbCopiedForLastInstall: Int = 0
    /** Cài split nhưng `obb_required=true` mà không có OBB nào được copy → cảnh báo cho user biết game có thể không chạy. */
    internal var pendingObbIncompleteWarning: Boolean = false
    /**
     * Read by onResume to choose which UI to restore, and it also gates file deletion and the
     * resumed install, which run only when Idle.
     */
    internal var detailPhase: StoreDetailPhase = StoreDetailPhase.Idle
    /** APK tải hoặc gói .apks sau khi giải nén — gỡ sau khi cài xong hoặc thoát màn, không giữ trên máy. */
    private val filesToDeleteAfterInstall = mutableListOf<File>()
    private var packageAddedReceiver: BroadcastReceiver? = null
    private var packageRemovedReceiver: BroadcastReceiver? = null
    private var relatedRowGlobalFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    private val screenshotsPagerSnap = PagerSnapHelper()

    internal enum class StoreDetailPhase { Idle, Downloading, Installing }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A trimmed, non-empty EXTRA_APP_KEY wins; otherwise a positive EXTRA_APP_ID becomes its
        // decimal string, e.g. key "  " with id 42 gives "42", and id 0 or missing gives "".
        appLookupKey = intent.getStringExtra(EXTRA_APP_KEY)?.trim()?.takeIf { it.isNotEmpty() }
            ?: intent.getLongExtra(EXTRA_APP_ID, 0L).takeIf { it > 0L }?.toString().orEmpty()
        // The activity finishes before any receiver is registered or any listener is attached.
        if (appLookupKey.isEmpty()) {
            finish()
            return
        }

        registerPackageAddedReceiver()
        registerPackageRemovedReceiver()

        binding.btnDetailBack.setOnClickListener { finish() }
        attachScrollToTopForActionButtons()
        attachDetailTvFocusMotion()
        binding.detailDescription.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && v.isFocusable) scrollDetailDescriptionBlockIntoView(v)
        }
        loadDetail()
    }

    override fun finish() {
        super.finish()
        // Applies the close transition on every exit through finish, including the back button.
        overridePendingTransition(R.anim.nav_close_enter, R.anim.nav_close_exit)
    }

    override fun onResume() {
        super.onResume()
        PendingUninstallTracker.checkAndShowPopup(this)
        // Chỉ đồng bộ nút thao tác khi đang idle; khi đang tải / cài thì khôi phục phần giao diện tương ứng.
        when (detailPhase) {
            StoreDetailPhase.Idle -> {
                hideInstallingSection()
                appDetail?.let { updateActionButton(it) }
            }
            StoreDetailPhase.Downloading -> {
                binding.detailInstallingSection.visibility = View.GONE
                binding.btnAction.visibility = View.GONE
                binding.detailInstalledActions.visibility = View.GONE
                binding.detailProgressSection.visibility = View.VISIBLE
                // Posting defers the focus request until after the visibility changes are laid
                // out, and it is skipped if the activity is already closing.
                binding.root.post {
                    if (!isFinishing) binding.btnCancelDownload.requestFocus()
                }
            }
            StoreDetailPhase.Installing -> {
                binding.detailProgressSection.visibility = View.GONE
                binding.detailInstallingSection.visibility = View.VISIBLE
                binding.detailInstallingTitle.text = getString(R.string.detail_state_installing_short)
                binding.detailInstallingSubtitle.visibility = View.GONE
                binding.btnAction.visibility = View.GONE
                binding.detailInstalledActions.visibility = View.GONE
            }
        }
        // Downloaded files are deleted only while Idle, so an APK that is still downloading or is
        // in use by the installer is kept.
        if (detailPhase == StoreDetailPhase.Idle) {
            deletePendingInstallFiles()
        }
        // Runs after the UI for the current phase is restored, so a resumed install starts from a
        // consistent screen.
        tryResumePendingInstallAfterReturn()
    }

    /**
     * Sau khi từ trang Cài đặt lùi về: tiếp tục cài APNK đã chờ "Chấp nhận từ kho này".
     */
    private fun tryResumePendingInstallAfterReturn() {
        if (isFinishing) return
        val d = pendingInstallAfterUnknownSources ?: return
        // While the setting still blocks installs, the pending detail is kept, so the next
        // onResume tries again.
        if (needsUnknownSourceInstallSetting()) return
        if (detailPhase != StoreDetailPhase.Idle) return
        // Cleared before installApp so that a later onResume cannot start the same install a
        // second time.
        pendingInstallAfterUnknownSources = null
        installApp(d)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTALL_REQUEST_CODE) {
            // This skips one result and clears the flag, while the pending package and file list
            // stay set for the next result.
            if (installAwaitingPackageInstallerUserAction) {
                installAwaitingPackageInstallerUserAction = false
                return
            }
            // Copied into locals because the fields are reset below, before the outcome is
            // reported.
            val pkg = pendingInstallPackageName
            val installedApks = pendingInstallApkFiles
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            deletePendingInstallFiles()
            pendingInstallPackageName = null
            pendingInstallApkFiles = emptyList()
            pendingObbIncompleteWarning = false
            // A result code that is not OK still counts as success if the pending package is now
            // installed.
            val ok = resultCode == RESULT_OK || isPackageInstalledCompat(pkg)
            if (ok) {
                val msg = getString(R.string.detail_installed_success)
                showInstallToast(msg, false)
            } else {
                // The failure message is built from the captured file list and package name.
                val msg = inferInstallCancelMessage(installedApks, pkg)
                showInstallToast(msg, true)
            }
        }
    }

}
