/*
 * Exercises the device-tools screens, which one `DeviceToolsActivity` shows depending on
 * `EXTRA_TOOL_TYPE`: cache cleanup, installed apps with uninstall, per-app permissions with the
 * install-permission card, and background processes with RAM. Package state, memory info and
 * processes are set through Robolectric shadows before the activity starts, because each screen
 * reads them when it is built. Uninstall goes through `SystemUninstallHelper`. It starts the
 * system uninstall activity and records the package in `PendingUninstallTracker`, and when no
 * activity answers it falls back to `PackageInstaller` and its status receiver. Several tests
 * cycle `pause().resume()` to make a screen re-read state that changed while it was in the
 * background.
 */
package vn.talnevan.store.ui

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import vn.talnevan.store.R
import vn.talnevan.store.util.PendingUninstallTracker
import vn.talnevan.store.util.SystemUninstallHelper
import vn.talnevan.store.waitUntil

/**
 * Shared with the warranty tests. It builds `DeviceToolsActivity` with the given tool type and
 * runs it through `setup()`, i.e. create, start and resume, returning the controller so that tests
 * can pause and resume it later.
 */
internal fun startTool(type: String): ActivityController<DeviceToolsActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), DeviceToolsActivity::class.java)
        .putExtra(DeviceToolsActivity.EXTRA_TOOL_TYPE, type)
    return Robolectric.buildActivity(DeviceToolsActivity::class.java, intent).setup()
}

/** The row view at [position], after laying the list out. */
private fun RecyclerView.row(position: Int): View {
    // Without a measure and layout pass, `RecyclerView` binds no view holders and
    // `findViewHolderForAdapterPosition` returns null. 1920×1080 is enough room for the rows these
    // tests read.
    measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1920, 1080)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

@RunWith(RobolectricTestRunner::class)
class DeviceToolsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStandIn() {
        StubServer.shared
    }

    /**
     * Registers a package with the shadow package manager. `system = true` sets `FLAG_SYSTEM`,
     * which the installed-apps list uses to filter the package out.
     */
    private fun installApp(pkg: String, label: String, vararg permissions: String, system: Boolean = false) {
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = pkg
                requestedPermissions = arrayOf(*permissions)
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg
                    nonLocalizedLabel = label
                    flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                }
            },
        )
    }

    @Test
    fun cleanupShowsTheCacheSizeAndClearsCacheAndPackageFiles() {
        // 3 × 1024 bytes in the cache dir should read as "3 KB". Clearing should bring it to "0
        // B".
        File(app.cacheDir, "blob").writeBytes(ByteArray(3 * 1024))
        // Only downloaded package files in external files are removed: `download_x.apk` must go,
        // while `notes.txt` stays.
        val download = File(app.getExternalFilesDir(null), "download_x.apk").apply { writeText("apk") }
        val other = File(app.getExternalFilesDir(null), "notes.txt").apply { writeText("keep") }
        val activity = startTool(DeviceToolsActivity.TYPE_CLEANUP).get()
        val info = activity.findViewById<TextView>(R.id.cleanup_cache_info)
        waitUntil("cache size") { info.text == app.getString(R.string.cleanup_cache_info, "3 KB") }
        activity.findViewById<Button>(R.id.cleanup_btn_clear).performClick()
        waitUntil("new size") { info.text == app.getString(R.string.cleanup_cache_info, "0 B") }
        assertFalse(download.exists())
        assertTrue(other.exists())
        assertEquals(app.getString(R.string.cleanup_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installedAppsListUserAppsAndUninstallFromARow() {
        installApp("vn.demo.notes", "Notes")
        // The system app is installed only to show that it is left out, so the list has exactly 1
        // row.
        installApp("vn.demo.system", "System", system = true)
        val controller = startTool(DeviceToolsActivity.TYPE_INSTALLED_APPS)
        val list = controller.get().findViewById<RecyclerView>(R.id.installed_apps_list)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.row(0)
        assertEquals("Notes", row.findViewById<TextView>(R.id.item_app_name).text)
        row.findViewById<Button>(R.id.item_btn_uninstall).performClick()
        // The row's button starts `ACTION_UNINSTALL_PACKAGE` with a `package:` URI and records the
        // package as pending in `PendingUninstallTracker`.
        val uninstall = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:vn.demo.notes", uninstall.dataString)
        assertEquals("vn.demo.notes", PendingUninstallTracker.pendingPackage)
        // The system uninstaller removes it; back on the screen the row is gone and "done" shows.
        shadowOf(app.packageManager).deletePackage("vn.demo.notes")
        // Resuming makes the screen check the pending package. Once it is gone, the list reloads
        // to 0 rows and the done toast appears within 300 ms of looper time.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(app.getString(R.string.detail_uninstall_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uninstallFallbackConfirmsThroughTheResultReceiver() {
        // No activity answers the uninstall intents, so PackageInstaller.uninstall reports back.
        shadowOf(app).checkActivities(true)
        SystemUninstallHelper.launchUninstall(app, "vn.demo.notes")
        // The `IntentSender` passed to `PackageInstaller.uninstall` for this package. Sending
        // intents to it stands in for the installer's status callbacks.
        val sender = shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver("vn.demo.notes")
        val confirm = Intent(app, DeviceToolsActivity::class.java)
        // `STATUS_PENDING_USER_ACTION` carries the confirmation intent in `EXTRA_INTENT`, and the
        // receiver must start it, here a `DeviceToolsActivity` intent.
        val pending = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        sender.sendIntent(app, 0, pending.putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(confirm.component, shadowOf(app).nextStartedActivity.component)
        // `STATUS_FAILURE` ends in the uninstall-failed toast.
        sender.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.uninstall_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionsListAppsWithPermissionsAndTheInstallCard() {
        // Requested permissions are shown without their `android.permission.` prefix, lower-cased,
        // with underscores turned into spaces, and joined by ", ": CAMERA and READ_CONTACTS become
        // "camera, read contacts".
        installApp("vn.demo.cam", "Cam", "android.permission.CAMERA", "android.permission.READ_CONTACTS")
        // While the app may not request package installs, the install-permission card is visible.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = startTool(DeviceToolsActivity.TYPE_PERMISSIONS)
        val activity = controller.get()
        val row = activity.findViewById<RecyclerView>(R.id.permissions_list).row(0)
        assertEquals("camera, read contacts", row.findViewById<TextView>(R.id.perm_app_permissions).text)
        row.findViewById<Button>(R.id.perm_btn_settings).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:vn.demo.cam", settings.dataString)
        val card = activity.findViewById<View>(R.id.permissions_install_store_section)
        assertEquals(View.VISIBLE, card.visibility)
        activity.findViewById<Button>(R.id.install_perm_btn_adb).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.install_adb_commands))
        // Once installs are allowed, the card is hidden on the next resume, with no need to
        // restart the activity.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(View.GONE, card.visibility)
    }

    @Test
    fun backgroundAppsShowRamStopAnAppAndClearRam() {
        val am = app.getSystemService(ActivityManager::class.java)
        // 4 GiB total and 1 GiB available give 3 GiB used, so the bar shows 75 and the label "3.00
        // GB".
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
        installApp("vn.demo.player", "Player")
        // The process name has a ":remote" suffix, but the row and the kill target are the package
        // `vn.demo.player`.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("vn.demo.player:remote", 42, null)))
        val activity = startTool(DeviceToolsActivity.TYPE_BACKGROUND).get()
        assertEquals(75, activity.findViewById<ProgressBar>(R.id.background_ram_bar).progress)
        assertEquals(
            app.getString(R.string.background_ram_used_label, "3.00 GB"),
            activity.findViewById<TextView>(R.id.background_ram_used).text,
        )
        activity.findViewById<RecyclerView>(R.id.background_list).row(0).findViewById<Button>(R.id.bg_btn_kill).performClick()
        // The kill button calls `killBackgroundProcesses` on the package, which the shadow records
        // as `backgroundPackage`.
        assertEquals("vn.demo.player", shadowOf(am).backgroundPackage)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The fallback kill toast shows within 500 ms of looper time.
        assertEquals(app.getString(R.string.background_kill_toast_fallback, "vn.demo.player"), ShadowToast.getTextOfLatestToast())
        // With no processes left, clear-RAM has nothing to stop and reports that with its own
        // toast.
        shadowOf(am).setProcesses(emptyList())
        activity.findViewById<Button>(R.id.background_btn_clear_ram).performClick()
        assertEquals(app.getString(R.string.background_ram_clear_none), ShadowToast.getTextOfLatestToast())
    }
}
