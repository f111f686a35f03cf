/*
 * Exercises the app detail screen under Robolectric against the shared stub server. It covers
 * showing an app, copying a description chip and the screenshot viewer, then the APK, XAPK and
 * compatibility-intent installs, cancelling a download, load and install errors, and opening and
 * uninstalling an installed package. InstallerSession replaces the PackageInstaller session: every
 * stream written is kept and the commit's status receiver is held, and installerAnswers later
 * sends that receiver a status the way a device's installer would. The companion state is static,
 * so the @Before method clears it. Each test opens the screen by app key, waits on the looper for
 * views, then checks toasts, started intents and leftover files.
 */
package vn.talnevan.store.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import vn.talnevan.store.R
import vn.talnevan.store.util.InstallModePrefs
import vn.talnevan.store.util.PendingUninstallTracker
import vn.talnevan.store.answer
import vn.talnevan.store.settle
import vn.talnevan.store.waitUntil
import vn.talnevan.store.withoutCrashes
import vn.talnevan.store.withRoute

/**
 * The system installer's part (host): keeps the bytes each session receives and the committed
 * status receiver, so the test gives the installer's answer.
 */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Each stream the screen opens is recorded in order, so a test can compare the bytes with the
     * served APK or split files.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written += it }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // Nothing is installed here; the receiver is kept for installerAnswers, and its being
        // non-null is how tests see that a commit happened.
        committed = statusReceiver
    }

    /**
     * Static so the tests can reach the session objects Robolectric creates; reset before every
     * test.
     */
    companion object {
        val written = mutableListOf<ByteArrayOutputStream>()
        var committed: IntentSender? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
class AppDetailActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The package files the stub server serves, read from disk to compare sizes and bytes with
     * what the screen shows and writes.
     */
    private val served = File(System.getProperty("user.dir"), "stubs/server/data/files/packages")

    @Before
    fun server() {
        StubServer.shared
        // Clears streams and receiver left by an earlier test, since the companion outlives each
        // test instance.
        InstallerSession.written.clear()
        InstallerSession.committed = null
    }

    /**
     * setup() takes the activity through create, start and resume, so loading the detail has begun
     * when this returns.
     */
    private fun open(key: String): ActivityController<AppDetailActivity> =
        Robolectric.buildActivity(
            AppDetailActivity::class.java,
            Intent(app, AppDetailActivity::class.java).putExtra(AppDetailActivity.EXTRA_APP_KEY, key),
        ).setup()

    /** Runs the main looper's clock on, for the screen's delayed toasts and closes. */
    private fun later(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(a: AppDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun visible(a: AppDetailActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Loads the detail and presses Install. */
    private fun install(key: String): ActivityController<AppDetailActivity> = open(key).also { c ->
        waitUntil("install button") { visible(c.get(), R.id.btn_action) }
        c.get().findViewById<View>(R.id.btn_action).performClick()
    }

    /** The installer reports the session's result, as a device's system installer does. */
    private fun installerAnswers(status: Int) {
        // The status intent carries only EXTRA_STATUS, with request code 0 and no finish callback
        // or handler.
        InstallerSession.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        later()
    }

    /**
     * File names left in the app's external files dir; tests expect it empty once an install ends,
     * whether it succeeded or failed.
     */
    private fun downloadsLeft() = app.getExternalFilesDir(null)!!.list()!!.toList()

    @Test
    fun detailShowsTheAppCopiesAChipAndOpensTheScreenshots() {
        val a = open("ghi-chu-demo").get()
        val related = a.findViewById<RecyclerView>(R.id.detail_related_list)
        // The related list's adapter is the signal that loading has finished before the text
        // fields are read.
        waitUntil("detail and related apps") { related.adapter != null }
        assertEquals("Ghi Chú Demo", text(a, R.id.detail_title))
        assertEquals("Talnevan Labs", text(a, R.id.detail_developer))
        assertEquals(a.getString(R.string.detail_version_label, "1.2.0"), text(a, R.id.detail_version))
        // The expected size is formatted from the served file's real length, so it follows
        // whatever APK is on disk.
        assertEquals(a.getString(R.string.detail_size_label, a.formatSize(File(served, "vn.talnevan.demo.notes-1.2.0.apk").length())), text(a, R.id.detail_size))
        assertEquals("Công cụ", text(a, R.id.detail_category))
        assertEquals(2, related.adapter!!.itemCount)
        // The server's icon is asked for at 512 px; the bundled default is 96 px.
        waitUntil("icon") { (a.findViewById<ImageView>(R.id.detail_icon).drawable as? BitmapDrawable)?.bitmap?.width == 512 }

        val chips = a.findViewById<LinearLayout>(R.id.detail_description_container)
        // Chips are found by their text among the container's children, not by position.
        val chip = (0 until chips.childCount).map { chips.getChildAt(it) }.first { (it as TextView).text == "TALNEVAN-2024" }
        chip.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the confirmation dialog's positive button, the looper runs on before the clipboard
        // is read.
        later()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("TALNEVAN-2024", clip.getItemAt(0).text.toString())

        val shots = a.findViewById<RecyclerView>(R.id.detail_screenshots_list)
        // Three screenshots; tapping the first starts the viewer, which is built here from the
        // intent the detail screen started.
        assertEquals(3, shots.adapter!!.itemCount)
        shots.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val viewer = Robolectric.buildActivity(ScreenshotViewerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val counter = viewer.findViewById<TextView>(R.id.screenshot_full_counter)
        // The counter is one-based: D-pad right twice goes from 1 to 3 of 3, and left goes back to
        // 2.
        assertEquals("1 / 3", counter.text.toString())
        viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("3 / 3", counter.text.toString())
        viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals("2 / 3", counter.text.toString())
    }

    @Test
    fun closingBeforeTheDetailArrivesDropsTheReply() = withoutCrashes {
        val apps = "${StubServer.shared.baseUrl}/api/v1/apps"
        val answered = AtomicBoolean()
        // The route sleeps 300 ms, then answers with app 401's detail fetched from the stub
        // server, so the reply lands after the activity has been destroyed.
        withRoute("/api/v1/apps/ghi-chu-demo", { Thread.sleep(300); it.answer(200, URL("$apps/401").readText()); answered.set(true) }) {
            val c = open("ghi-chu-demo")
            c.get().finish()
            c.pause().stop().destroy()
            waitUntil("the reply") { answered.get() }
            // settle runs the looper longer, so any callback the dropped reply posts gets its
            // chance to run and crash.
            settle()
        }
    }

    @Test
    fun anUnknownAppShowsTheLoadErrorAndCloses() {
        val a = open("khong-co-app").get()
        // The clock is moved on each round because the close is delayed.
        waitUntil("close") { later(100); a.isFinishing }
        assertEquals(a.getString(R.string.detail_load_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun apkInstallAsksForTheSettingThenDownloadsAndCommitsASession() {
        // With installs from unknown sources disallowed, pressing Install shows the permission
        // dialog instead of downloading.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val c = install("ghi-chu-demo")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.install_perm_btn_open_settings).performClick()
        // The dialog's button opens the unknown-sources settings page and dismisses itself.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(c.get()).nextStartedActivity.action)
        assertFalse(dialog.isShowing)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Coming back to the screen with the permission granted continues the install without a
        // second press.
        c.pause().resume()
        waitUntil("session commit") { InstallerSession.committed != null }
        val apk = File(served, "vn.talnevan.demo.notes-1.2.0.apk").readBytes()
        // Exactly one session stream was written, and it holds the served APK byte for byte.
        assertEquals(listOf(apk.toList()), InstallerSession.written.map { it.toByteArray().toList() })
        installerAnswers(PackageInstaller.STATUS_SUCCESS)
        assertEquals(app.getString(R.string.detail_installed_success), ShadowToast.getTextOfLatestToast())
        // After success, no downloaded file is left in external files.
        assertEquals(emptyList<String>(), downloadsLeft())
    }

    @Test
    fun aDownloadShowsProgressAndCanBeCancelled() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // 1 MiB in slow chunks, so the download is still running when Cancel is pressed.
        withRoute("/files/packages/vn.talnevan.demo.notes-1.2.0.apk", { ex ->
            ex.sendResponseHeaders(200, 1L shl 20)
            // Sixteen 64 KiB chunks make up the declared 1 MiB; runCatching absorbs the write
            // error when the client drops the connection on cancel.
            runCatching { repeat(16) { ex.responseBody.write(ByteArray(1 shl 16)); ex.responseBody.flush(); Thread.sleep(300) } }
        }) {
            val c = install("ghi-chu-demo")
            val a = c.get()
            // Progress above 0 shows bytes are arriving, so Cancel hits a running download.
            waitUntil("progress") { a.findViewById<ProgressBar>(R.id.detail_progress_bar).progress > 0 }
            a.findViewById<View>(R.id.btn_cancel_download).performClick()
            waitUntil("cancel") { visible(a, R.id.btn_action) }
            assertFalse(visible(a, R.id.detail_progress_section))
            // Destroyed (not finishing) mid-download: the cancelled job still resets the screen.
            a.findViewById<View>(R.id.btn_action).performClick()
            waitUntil("progress again") { visible(a, R.id.detail_progress_section) && !visible(a, R.id.btn_action) }
            // The checks below read the views of the destroyed instance, which the cancelled job
            // must still reset.
            c.pause().stop().destroy()
            waitUntil("reset after destroy") { visible(a, R.id.btn_action) }
            assertFalse(visible(a, R.id.detail_progress_section))
        }
        // Neither download reached the installer, and neither left a file behind.
        assertNull(InstallerSession.committed)
        assertEquals(emptyList<String>(), downloadsLeft())
    }

    @Test
    fun aPackageTheServerLacksEndsWithTheInstallError() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The server has no package file for this key, so the download fails after Install is
        // pressed.
        val a = install("trinh-duyet-tv").get()
        // The clock is moved on each round so the delayed error toast gets posted.
        waitUntil("error toast") { later(100); ShadowToast.getTextOfLatestToast() == app.getString(R.string.detail_install_error) }
        assertTrue(visible(a, R.id.btn_action))
        assertFalse(visible(a, R.id.detail_progress_section))
        assertNull(InstallerSession.committed)
    }

    @Test
    fun compatibilityModeHandsTheApkToTheInstallIntent() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Compatibility mode is a stored preference, so it is set on the app context before the
        // screen opens.
        InstallModePrefs.setCompatibilityModeEnabled(app, true)
        // A package installer activity accepting ACTION_VIEW of a content URI with the APK MIME
        // type is registered, so the install intent has somewhere to resolve.
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            installer,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
                addDataType("application/vnd.android.package-archive")
            },
        )
        val a = install("ghi-chu-demo").get()
        waitUntil("install intent") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val sent = shadowOf(a).nextStartedActivityForResult.intent
        // The APK is shared through the app's FileProvider authority with read permission granted,
        // and no PackageInstaller session is committed on this path.
        assertEquals("vn.talnevan.store.fileprovider", sent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", sent.type)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNull(InstallerSession.committed)

        // The installer comes back without installing: the APK was valid, so the plain error.
        shadowOf(a).receiveResult(sent, Activity.RESULT_CANCELED, null)
        // The clock is moved on so the toast posted for the cancelled result is shown.
        later()
        assertEquals(app.getString(R.string.detail_install_error), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), downloadsLeft())
    }

    @Test
    fun xapkInstallUnpacksSelectsSplitsCopiesTheObbAndCommitsThem() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The XAPK's base.apk and config.mdpi.apk must reach the session in that order, and the
        // OBB must be in shared storage by the time of commit.
        install("dua-xe-demo")
        waitUntil("session commit") { InstallerSession.committed != null }
        val pkg = "vn.talnevan.demo.racing"
        val apks = ZipFile(File(served, "$pkg-2.0.1.xapk")).use { z ->
            listOf("base.apk", "config.mdpi.apk").map { z.getInputStream(z.getEntry(it)).readBytes().toList() }
        }
        assertEquals(apks, InstallerSession.written.map { it.toByteArray().toList() })
        // The OBB is placed at Android/obb/<package>/main.7.<package>.obb under external storage.
        assertTrue(File(Environment.getExternalStorageDirectory(), "Android/obb/$pkg/main.7.$pkg.obb").isFile)

        installerAnswers(PackageInstaller.STATUS_SUCCESS)
        // The success toast for OBB packages takes 1 as its argument, matching the single OBB this
        // package contains.
        assertEquals(app.getString(R.string.detail_installed_success_obb, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), downloadsLeft())
    }

    @Test
    fun anInstalledAppOpensAndUninstallsThenShowsTheUninstallPopups() {
        val pkg = "vn.talnevan.demo.notes"
        val pm = shadowOf(app.packageManager)
        // A package installed with a launcher activity makes the screen show Open and hide
        // Install.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = 3
            versionName = "1.2.0"
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val main = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val c = open("ghi-chu-demo")
        val a = c.get()
        waitUntil("open button") { visible(a, R.id.btn_open) }
        assertFalse(visible(a, R.id.btn_action))
        a.findViewById<View>(R.id.btn_open).performClick()
        assertEquals(main, shadowOf(a).nextStartedActivity.component)

        a.findViewById<View>(R.id.btn_uninstall).performClick()
        val uninstall = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:$pkg", uninstall.dataString)
        // PendingUninstallTracker holds the package while the system uninstall screen is up.
        assertEquals(pkg, PendingUninstallTracker.pendingPackage)

        // Removing the package and then resuming plays out a finished uninstall: the done toast,
        // Install visible again, then the popup.
        pm.removePackage(pkg)
        c.pause().resume()
        later()
        assertEquals(app.getString(R.string.detail_uninstall_done), ShadowToast.getTextOfLatestToast())
        assertTrue(visible(a, R.id.btn_action))
        waitUntil("uninstall popup") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.popup_title)?.text == "Bạn vừa gỡ một ứng dụng"
        }
    }
}
