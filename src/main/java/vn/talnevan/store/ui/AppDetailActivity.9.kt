/*
 * Installs downloaded APKs through a PackageInstaller session and drives the detail screen's
 * installing panel from the result. installViaPackageInstaller streams every non-empty file into
 * one session and commits it with a broadcast PendingIntent. A receiver registered for a
 * per-session action then handles the outcome. That receiver is kept in installResultReceiver so
 * unregisterInstallReceiver can remove it from any path. Once the outcome is final, the receiver
 * resets detailPhase to Idle, clears the OBB counters and restores the action button. On a
 * pending-user-action result it launches the system confirmation and stays registered, because the
 * final status arrives as a second broadcast to the same action.
 */
package vn.talnevan.store.ui

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding

class AppDetailActivity : AppCompatActivity() {
    companion object {
        /**
         * Request code passed to startIntentSenderForResult when the installer's confirmation
         * arrives as an IntentSender rather than an Intent.
         */
        private const val REQUEST_INSTALL_INTENT_SENDER = 1002
    }

    /**
     * Coarse state of the detail screen; every install result path shown here sets it back to
     * Idle, except the fallback path, which leaves it unchanged.
     */
    enum class StoreDetailPhase {
        Idle,
        Downloading,
        Installing,
    }

    private lateinit var binding: ActivityAppDetailBinding
    private var appDetail: StoreApi.AppDetail? = null
    private var detailPhase: StoreDetailPhase = StoreDetailPhase.Idle
    private var installResultReceiver: BroadcastReceiver? = null
    /**
     * Files and package name of the install in flight; cleared on success, on a final failure
     * without fallback, and when the session cannot be set up.
     */
    private var pendingInstallApkFiles: List<File> = emptyList()
    private var pendingInstallPackageName: String? = null

    /**
     * Set to true just before the confirmation is launched through an IntentSender, and back to
     * false if that launch throws.
     */
    private var installAwaitingPackageInstallerUserAction: Boolean = false

    /** Số file OBB/data vừa copy cho lần cài gần nhất (để toast hoàn tất). */
    private var obbCopiedForLastInstall: Int = 0

    /** true nếu OBB chưa đầy đủ khi cài (để toast hoàn tất có cảnh báo). */
    private var pendingObbIncompleteWarning: Boolean = false

    /**
     * UI "Đang cài đặt" trong trang chi tiết.
     */
    fun showInstallingProgress(title: CharSequence, subtitle: CharSequence?) {
        // Hides download progress, the action button and the installed actions so only the
        // installing panel is visible; the subtitle row collapses when the text is null or empty.
        binding.detailProgressSection.visibility = View.GONE
        binding.detailInstallingSection.visibility = View.VISIBLE
        binding.btnAction.visibility = View.GONE
        binding.detailInstalledActions.visibility = View.GONE
        binding.detailInstallingTitle.text = title
        if (subtitle.isNullOrEmpty()) {
            binding.detailInstallingSubtitle.visibility = View.GONE
        } else {
            binding.detailInstallingSubtitle.text = subtitle
            binding.detailInstallingSubtitle.visibility = View.VISIBLE
        }
    }

    private fun showInstallingSection() {
        showInstallingProgress(getString(R.string.detail_state_installing_short), null)
    }

    fun hideInstallingSection() {
        // Does not bring back the action button; the result paths call updateActionButton right
        // after to restore it.
        binding.detailInstallingSection.visibility = View.GONE
        binding.detailInstallingSubtitle.visibility = View.GONE
    }

    /**
     * Cài đặt bằng PackageInstaller Session API.
     * Xử lý split APKs tự động.
     */
    private fun installViaPackageInstaller(apkFiles: List<File>, expectedPackageName: String?): Boolean {
        // Missing or zero-length files are dropped; if none remain the method returns false at
        // once, before any session or receiver exists and without touching the pending fields.
        val validFiles = apkFiles.filter { it.exists() && it.length() > 0 }
        if (validFiles.isEmpty()) return false

        // Stays -1 until createSession succeeds, so the cleanup at the end abandons a session only
        // if one was actually created.
        var sessionId = -1
        try {
            val packageInstaller = packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            )

            // Android 12+: bind session to target package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Null or blank names are skipped, so the session is tied to a package only when
                // one is known; with a name set, the installer refuses APKs of another package.
                expectedPackageName?.trim()?.takeIf { it.isNotEmpty() }?.let { params.setAppPackageName(it) }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setInstallReason(PackageManager.INSTALL_REASON_USER)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Không bắt buộc user action trước khi hiện hộp thoại (miễn không sideload / không downgrade khó tin cậy).
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE)
            }

            // From here on, any exception reaches the outer catch with sessionId already set, so
            // the session gets abandoned.
            sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)

            try {
                // Copy tất cả APK vào session (handles split APKs)
                validFiles.forEachIndexed { index, file ->
                    FileInputStream(file).use { input ->
                        session.openWrite("split_$index", 0, file.length()).use { output ->
                            input.copyTo(output)
                            // Flushes the written bytes to disk before the stream is closed by
                            // use.
                            session.fsync(output)
                        }
                    }
                }
            } catch (e: Exception) {
                // Closes the session on a write failure, then rethrows so the outer catch logs it
                // and abandons the session.
                try { session.close() } catch (_: Exception) {}
                throw e
            }

            // BroadcastReceiver để nhận kết quả cài đặt — phải giữ reference để unregister sau khi dùng (tránh leak / lặp dialog).
            val action = "vn.talnevan.store.INSTALL_RESULT_$sessionId"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, resultIntent: Intent?) {
                    if (resultIntent == null) return
                    // A missing status extra reads as STATUS_FAILURE and therefore ends in the
                    // failure branch.
                    val status = resultIntent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    val message = resultIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

                    when (status) {
                        PackageInstaller.STATUS_SUCCESS -> {
                            // The receiver is unregistered first, so a repeated broadcast is not
                            // handled again; pending files are deleted before the list is cleared.
                            unregisterInstallReceiver()
                            detailPhase = StoreDetailPhase.Idle
                            deletePendingInstallFiles()
                            pendingInstallApkFiles = emptyList()
                            pendingInstallPackageName = null
                            hideInstallingSection()
                            appDetail?.let { updateActionButton(it) }
                            // The OBB values are read and reset before the message is chosen. For
                            // example, 3 copied files give the OBB success text with 3, and 0
                            // copied plus the incomplete flag gives the warning. A nonzero count
                            // wins over the flag.
                            val copiedObb = obbCopiedForLastInstall
                            val obbIncomplete = pendingObbIncompleteWarning
                            obbCopiedForLastInstall = 0
                            pendingObbIncompleteWarning = false
                            val doneMsg = when {
                                copiedObb > 0 -> getString(R.string.detail_installed_success_obb, copiedObb)
                                obbIncomplete -> getString(R.string.detail_installed_success_obb_incomplete)
                                else -> getString(R.string.detail_installed_success)
                            }
                            showInstallToast(doneMsg, isError = false)
                        }
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            // The confirmation is first read as an Intent, using the typed getter
                            // on Android 13 and later; only if that is null is the same extra
                            // tried as an IntentSender.
                            val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                resultIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                resultIntent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            }
                            val intentSender = if (confirmIntent == null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    resultIntent.getParcelableExtra(Intent.EXTRA_INTENT, IntentSender::class.java)
                                } else {
                                    @Suppress("DEPRECATION")
                                    resultIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? IntentSender
                                }
                            } else {
                                null
                            }
                            if (confirmIntent != null) {
                                try {
                                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(confirmIntent)
                                    // Do NOT unregister receiver yet — still waiting for final status.
                                } catch (e: Exception) {
                                    // If the confirmation cannot be started, the counters,
                                    // receiver, phase and panel are reset and an error toast is
                                    // shown.
                                    obbCopiedForLastInstall = 0
                                    pendingObbIncompleteWarning = false
                                    unregisterInstallReceiver()
                                    detailPhase = StoreDetailPhase.Idle
                                    hideInstallingSection()
                                    appDetail?.let { updateActionButton(it) }
                                    showInstallToast(getString(R.string.detail_install_error), isError = true)
                                }
                            } else if (intentSender != null) {
                                try {
                                    // Set before launching so it is already true when the
                                    // confirmation's activity result comes back.
                                    installAwaitingPackageInstallerUserAction = true
                                    @Suppress("DEPRECATION")
                                    startIntentSenderForResult(
                                        intentSender,
                                        REQUEST_INSTALL_INTENT_SENDER,
                                        null,
                                        0,
                                        0,
                                        0,
                                    )
                                } catch (e: Exception) {
                                    installAwaitingPackageInstallerUserAction = false
                                    obbCopiedForLastInstall = 0
                                    pendingObbIncompleteWarning = false
                                    unregisterInstallReceiver()
                                    detailPhase = StoreDetailPhase.Idle
                                    hideInstallingSection()
                                    appDetail?.let { updateActionButton(it) }
                                    showInstallToast(getString(R.string.detail_install_error), isError = true)
                                }
                            } else {
                                // The extra held neither an Intent nor an IntentSender, so this is
                                // handled like a failed launch.
                                obbCopiedForLastInstall = 0
                                pendingObbIncompleteWarning = false
                                unregisterInstallReceiver()
                                detailPhase = StoreDetailPhase.Idle
                                hideInstallingSection()
                                appDetail?.let { updateActionButton(it) }
                                showInstallToast(getString(R.string.detail_install_error), isError = true)
                            }
                        }
                        else -> {
                            // Asked with the raw status and message before the receiver is
                            // unregistered. A non-null APK sends the install through
                            // installViaIntent, and the early return leaves detailPhase, the
                            // pending fields and the panel untouched.
                            val fallbackApk = resolveFallbackApkForAbortedInstall(status, message)
                            obbCopiedForLastInstall = 0
                            pendingObbIncompleteWarning = false
                            unregisterInstallReceiver()
                            if (fallbackApk != null) {
                                installViaIntent(fallbackApk)
                                return
                            }
                            detailPhase = StoreDetailPhase.Idle
                            pendingInstallApkFiles = emptyList()
                            pendingInstallPackageName = null
                            hideInstallingSection()
                            appDetail?.let { updateActionButton(it) }
                            // The toast text comes from resolveInstallFailureMessage, built from
                            // the status code and the system message.
                            showInstallToast(resolveInstallFailureMessage(status, message), isError = true)
                        }
                    }
                }
            }
            // Stored before registration so unregisterInstallReceiver can find it from every
            // branch, including the setup-failure cleanup below.
            installResultReceiver = receiver

            val filter = IntentFilter(action)
            registerReceiverCompat(receiver, filter)

            // Using the session id as request code keeps PendingIntents of different sessions
            // distinct. FLAG_MUTABLE on Android 12 and later lets PackageInstaller fill in the
            // status extras when it sends the broadcast.
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                sessionId,
                Intent().apply {
                    setAction(action)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE
                    else 0),
            )

            // The outcome arrives later through the PendingIntent, so returning true only means
            // the session was committed, not that the app is installed.
            session.commit(pendingIntent.intentSender)
            // close() release file handle; kết quả vẫn qua PackageInstaller + receiver.
            session.close()
            return true
        } catch (e: Exception) {
            Log.e("AppDetailActivity", "packageInstaller session", e)
        }

        // Reached only when an exception escaped setup or commit; it clears the receiver, pending
        // state and OBB counters, and abandons the session if createSession returned an id.
        obbCopiedForLastInstall = 0
        pendingObbIncompleteWarning = false
        unregisterInstallReceiver()
        pendingInstallApkFiles = emptyList()
        pendingInstallPackageName = null
        if (sessionId >= 0) {
            try { packageManager.packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
        }
        return false
    }

    private fun unregisterInstallReceiver() {
        try {
            // Errors from unregisterReceiver, such as the receiver already being removed, are
            // swallowed and the field is cleared either way, so the many branches can call this
            // repeatedly.
            installResultReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {
        }
        installResultReceiver = null
    }

}
