/*
 * Manages the install side of an app detail screen. It tracks a phase (Idle, Downloading,
 * Installing) and holds the APK files and package name of the install in progress. It listens for
 * system package broadcasts: when the package named in the loaded detail is added, or removed
 * without being replaced, it posts back to the UI, resets the phase to Idle and refreshes the
 * action button. Installs can go to the system installer through a content-URI intent, with a
 * precheck for single-APK installs and helpers that turn installer failure statuses into messages.
 * onDestroy detaches listeners and receivers and clears all pending install state.
 */
package vn.talnevan.store.ui

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import java.io.File
import java.util.zip.ZipFile

/**
 * App Detail page. The root view is a ScrollView.
 */
class AppDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Passed to startActivityForResult in installViaIntent so the installer's result can be
         * matched when it comes back.
         */
        private const val INSTALL_REQUEST_CODE = 1002
    }

    private lateinit var binding: ActivityAppDetailBinding
    private var appDetail: StoreApi.AppDetail? = null

    private var packageAddedReceiver: BroadcastReceiver? = null
    private var packageRemovedReceiver: BroadcastReceiver? = null

    /**
     * Files of the install in flight; the aborted-install fallback applies only when this holds
     * exactly one file.
     */
    private var pendingInstallApkFiles: List<File> = emptyList()
    private var pendingInstallPackageName: String? = null
    private var pendingInstallAfterUnknownSources: StoreApi.AppDetail? = null
    private var installAwaitingPackageInstallerUserAction: Boolean = false
    var pendingObbIncompleteWarning: Boolean = false

    enum class StoreDetailPhase { Idle, Downloading, Installing }
    /**
     * Readable from outside but changed only inside the activity, so the receivers and failure
     * paths are the only places that reset it to Idle.
     */
    var detailPhase: StoreDetailPhase = StoreDetailPhase.Idle
        private set

    private var relatedRowGlobalFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    private fun registerPackageAddedReceiver() {
        // Returns early if a receiver is already registered, so it is never registered twice.
        if (packageAddedReceiver != null) return
        packageAddedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != Intent.ACTION_PACKAGE_ADDED) return
                // Package broadcasts carry a "package:<name>" URI, and schemeSpecificPart yields
                // the bare name that is compared with the detail.
                val pkg = intent.data?.schemeSpecificPart ?: return
                val detail = appDetail ?: return
                if (pkg != detail.package_name) return
                // Queues the UI work on the root view, and the isFinishing check keeps a closing
                // activity from being touched.
                binding.root.post {
                    if (isFinishing) return@post
                    detailPhase = StoreDetailPhase.Idle
                    hideInstallingSection()
                    updateActionButton(detail)
                    // Only a completed add deletes the downloaded install files; removal leaves
                    // them.
                    deletePendingInstallFiles()
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        registerReceiverCompat(packageAddedReceiver, filter)
    }

    private fun unregisterPackageAddedReceiver() {
        try {
            packageAddedReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        packageAddedReceiver = null
    }

    private fun registerPackageRemovedReceiver() {
        if (packageRemovedReceiver != null) return
        packageRemovedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != Intent.ACTION_PACKAGE_REMOVED) return
                // EXTRA_REPLACING is true when the removal is part of an update, which is followed
                // by an add broadcast, so only true uninstalls refresh the screen.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                val pkg = intent.data?.schemeSpecificPart ?: return
                val detail = appDetail ?: return
                if (pkg != detail.package_name) return
                binding.root.post {
                    if (isFinishing) return@post
                    detailPhase = StoreDetailPhase.Idle
                    hideInstallingSection()
                    updateActionButton(detail)
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_PACKAGE_REMOVED).apply { addDataScheme("package") }
        registerReceiverCompat(packageRemovedReceiver, filter)
    }

    private fun unregisterPackageRemovedReceiver() {
        try {
            packageRemovedReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        packageRemovedReceiver = null
    }

    private fun registerReceiverCompat(receiver: BroadcastReceiver?, filter: IntentFilter) {
        if (receiver == null) return
        // From API 33 the not-exported flag is passed, so other apps cannot target the receiver
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Null permission and null handler deliver callbacks on the main thread.
            registerReceiver(receiver, filter, null, null)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
    }

    private fun precheckSingleApkBeforeInstall(
        installApks: List<File>,
        expectedPackageName: String?
    ): String? {
        // Only a single-APK install is checked; any other count returns null, meaning no error.
        if (installApks.size != 1) return null
        val apk = installApks.firstOrNull() ?: return getString(R.string.detail_install_invalid_apk)
        if (!apk.exists() || apk.length() <= 0L) return getString(R.string.detail_install_invalid_apk)
        return try {
            val pkgInfo = packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
                ?: return getString(R.string.detail_install_invalid_apk)
            // A null or blank expected name, such as "  " trimmed to empty, skips the package-name
            // match.
            val expected = expectedPackageName?.trim().orEmpty()
            if (expected.isNotEmpty() && pkgInfo.packageName != expected) {
                return getString(R.string.detail_install_invalid_apk)
            }
            // ApplicationInfo.minSdkVersion exists only from API 24, so on older devices minSdk
            // counts as 0 and the check passes.
            val minSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pkgInfo.applicationInfo?.minSdkVersion ?: 0
            } else {
                0
            }
            // For example, an archive with minSdk 30 on an API 28 device returns the not-supported
            // message.
            if (minSdk > Build.VERSION.SDK_INT) {
                return getString(R.string.detail_install_sdk_not_supported)
            }
            null
        } catch (_: Exception) {
            getString(R.string.detail_install_invalid_apk)
        }
    }

    private fun resolveInstallFailureMessage(status: Int, statusMessage: String): String {
        val msg = statusMessage.lowercase()
        // Message text is tested before status codes, so a STATUS_FAILURE_INCOMPATIBLE whose
        // message says "parse error" still maps to the invalid-APK text.
        return when {
            msg.contains("parse error") -> getString(R.string.detail_install_invalid_apk)
            msg.contains("requires newer sdk") || msg.contains("min sdk") ->
                getString(R.string.detail_install_sdk_not_supported)
            status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                getString(R.string.detail_install_sdk_not_supported)
            status == PackageInstaller.STATUS_FAILURE_INVALID ->
                getString(R.string.detail_install_invalid_apk)
            else -> getString(R.string.detail_install_error)
        }
    }

    private fun resolveFallbackApkForAbortedInstall(status: Int, statusMessage: String): File? {
        val msg = statusMessage.lowercase()
        // An abort is recognised from the status code or from either phrase in the lowercased
        // message.
        val aborted = status == PackageInstaller.STATUS_FAILURE_ABORTED ||
            msg.contains("install_failed_aborted") ||
            msg.contains("user rejected permission")
        if (!aborted) return null
        // The fallback file is returned only for a single pending APK that still exists and is
        // non-empty; otherwise null.
        if (pendingInstallApkFiles.size != 1) return null
        val apk = pendingInstallApkFiles.firstOrNull() ?: return null
        return if (apk.exists() && apk.length() > 0L) apk else null
    }

    override fun onDestroy() {
        // The focus listener is removed only while the view tree observer is alive, since a dead
        // observer cannot be used.
        relatedRowGlobalFocusListener?.let { listener ->
            val observer = binding.root.viewTreeObserver
            if (observer.isAlive) {
                observer.removeOnGlobalFocusChangeListener(listener)
            }
        }
        relatedRowGlobalFocusListener = null
        unregisterInstallReceiver()
        unregisterPackageAddedReceiver()
        unregisterPackageRemovedReceiver()
        pendingInstallApkFiles = emptyList()
        pendingInstallPackageName = null
        pendingInstallAfterUnknownSources = null
        installAwaitingPackageInstallerUserAction = false
        pendingObbIncompleteWarning = false
        super.onDestroy()
    }

    private fun installViaIntent(apkFile: File) {
        try {
            // The intent path never waits on a PackageInstaller confirmation, so this flag is
            // cleared first.
            installAwaitingPackageInstallerUserAction = false
            // FileProvider.getUriForFile throws IllegalArgumentException if no provider matches
            // this authority or the file lies outside its paths, which lands in the catch below.
            val authority = "$packageName.fileprovider"
            val fileUri = FileProvider.getUriForFile(this, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The URI is also set as ClipData so the read grant flag covers it when the intent
                // is delivered.
                clipData = ClipData.newUri(contentResolver, "", fileUri)
                flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // If no activity can open the APK URI, the screen and pending state are reset just as
            // on failure, and the user is told no installer exists.
            val resInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resInfo == null) {
                detailPhase = StoreDetailPhase.Idle
                hideInstallingSection()
                appDetail?.let { updateActionButton(it) }
                pendingInstallApkFiles = emptyList()
                pendingInstallPackageName = null
                pendingObbIncompleteWarning = false
                showInstallToast(getString(R.string.detail_install_no_installer), isError = true)
                return
            }
            // This local hides the activity's own packageName; it is the resolved installer's
            // package.
            val packageName = resInfo.activityInfo?.packageName
            if (packageName != null) {
                // The installer is also granted read access to the URI explicitly.
                grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivityForResult(intent, INSTALL_REQUEST_CODE)
        } catch (e: Exception) {
            Log.e("AppDetailActivity", "installViaIntent", e)
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            pendingInstallApkFiles = emptyList()
            pendingInstallPackageName = null
            pendingObbIncompleteWarning = false
            showInstallToast(getString(R.string.detail_install_error), isError = true)
        }
    }

    /** True if the zip is itself an APK (classes.dex, AndroidManifest.xml or META-INF/ entries) and holds no nested .apk file. */
    private fun zipIsSingleApk(zipFile: File): Boolean {
        if (!zipFile.exists()) return false
        return try {
            var hasApkContent = false
            var hasNestedApk = false
            zipFile.let { file ->
                ZipFile(file).use { zf ->
                    for (entry in zf.entries()) {
                        // Backslash separators are normalised so the names compare as
                        // forward-slash paths.
                        val name = entry.name.replace('\\', '/')
                        if (name == "classes.dex" || name == "AndroidManifest.xml" || name.startsWith("META-INF/")) hasApkContent = true
                        // Directory entries are skipped and the suffix test ignores case, so
                        // "Base.APK" counts as a nested APK.
                        if (!name.endsWith("/") && name.lowercase().endsWith(".apk")) hasNestedApk = true
                    }
                }
            }
            // A zip holding AndroidManifest.xml and classes.dex gives true; adding split.apk gives
            // false, and an unreadable zip gives false through the catch.
            hasApkContent && !hasNestedApk
        } catch (_: Exception) {
            false
        }
    }
}
