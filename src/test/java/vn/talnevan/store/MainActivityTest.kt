/*
 * Robolectric tests of the TV home screen served by StubServer: the launch splash and its config
 * reply, the exit prompt, the catalogue rows and their cache, paging inside a row, launch popups,
 * card subtitles and card clicks. HomeTestBase starts every test online with an empty Room cache,
 * records each MainActivity it starts and destroys them afterwards. Its helpers read the leanback
 * rows, advance the main looper's clock, and can hold the /config reply on a latch so the splash
 * stays up while the rows load.
 */
package vn.talnevan.store

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.data.local.CatalogDatabase
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.presenter.CategoryHeaderItem
import vn.talnevan.store.ui.AppDetailActivity
import vn.talnevan.store.ui.DeviceToolsActivity
import vn.talnevan.store.ui.GuideQrFullscreenActivity
import vn.talnevan.store.ui.StoreSearchActivity
import vn.talnevan.store.ui.TechnicalSupportActivity
import vn.talnevan.store.util.InstallModePrefs
import vn.talnevan.store.util.StorePopupDialog

/** The stand-in's catalogue as the home screen shows it: each row's title and card count. */
private val HOME = listOf(
    "Lối tắt" to 3, "Nổi bật" to 4, "Phim & Truyền hình" to 15, "Âm nhạc" to 3, "Trò chơi" to 2, "Công cụ" to 3, "Công cụ" to 7,
)

/** A TV screen, online, with the shared stand-in and an empty catalogue cache; activities are destroyed after. */
abstract class HomeTestBase {
    protected val app = RuntimeEnvironment.getApplication()!!
    // Every controller made by start(), so close() can pause, stop and destroy each activity even
    // after a failed test.
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun tv() {
        // Reading StubServer.shared runs the object's initialization before any activity sends a
        // request; the network is then marked online and the cache emptied.
        StubServer.shared
        online(true)
        clearCache()
    }

    @After
    fun close() {
        // Activities are destroyed first and the tables cleared after, leaving no cached catalogue
        // for the next test.
        started.forEach { it.pause().stop().destroy() }
        clearCache()
    }

    /** The Room database outlives a test in the sandbox: each test starts, and leaves, without a cache. */
    private fun clearCache() = runBlocking(Dispatchers.IO) { CatalogDatabase.getInstance(app).clearAllTables() }

    // Replaces the active network's capabilities. With yes, INTERNET is added; with no, the set
    // stays empty, so a check for NET_CAPABILITY_INTERNET sees the device offline.
    protected fun online(yes: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (yes) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    // setup() takes the activity through create, start, postCreate, resume and visible. The
    // controller is then recorded for close().
    protected fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }

    // The cast fails if fragment_container holds anything other than the browse fragment.
    protected fun browse(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.fragment_container) as MainBrowseFragment

    protected fun rows(a: MainActivity) = browse(a).adapter.let { ad -> (0 until ad.size()).map { ad.get(it) as ListRow } }

    // Pairs each row's header name with its card count, the same shape HOME uses.
    protected fun titles(a: MainActivity) = rows(a).map { it.headerItem.name to it.adapter.size() }

    /** Waits for the rows: the tools row last and every category row filled. */
    protected fun waitForRows(a: MainActivity) = waitUntil("home rows") {
        // Done only when the last row is the tools row, a plain header rather than a
        // CategoryHeaderItem, and no category row is still empty. Other rows may have any size.
        val rows = rows(a)
        rows.lastOrNull()?.headerItem?.let { it !is CategoryHeaderItem && it.name == a.getString(R.string.tools_row_title) } == true &&
            rows.all { it.headerItem !is CategoryHeaderItem || it.adapter.size() > 0 }
    }

    // Starts an activity, blocks until its rows are ready, and returns the controller.
    protected fun home() = start().also { waitForRows(it.get()) }

    /** Advances the main looper's clock (the splash and the fade run on it). */
    protected fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The most recent dialog, which is still returned after it is dismissed, as the popup tests
    // check.
    protected fun popup(): Dialog? = ShadowDialog.getLatestDialog()

    // Throws if the dialog is null or lacks the view.
    protected fun text(d: Dialog?, id: Int) = d!!.findViewById<TextView>(id).text.toString()

    /**
     * Holds GET /config (the splash settings) until `release`, so the splash stays up while the rows load
     * and the UI settles (Robolectric moves the clock with every frame); HEAD, the reachability probe, answers.
     */
    protected fun <T> configHeld(block: (release: () -> Unit) -> T): T {
        // The release lambda counts down once, and the finally counts down too, so a test that
        // never releases or that throws does not leave the server thread waiting. A held GET still
        // answers after 20 seconds if nobody releases it.
        val latch = CountDownLatch(1)
        return withRoute("/api/v1/config", { ex ->
            if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(200, -1)
            else latch.await(20, TimeUnit.SECONDS).also { ex.answer(200, storeConfigReply()) }
        }) {
            try { block(latch::countDown) } finally { latch.countDown() }
        }
    }

    /** Re-checks the catalogue as on resume; the banner is raised first so the check's end shows. */
    protected fun resumeAndCheck(c: ActivityController<MainActivity>) {
        c.get().setBrowseNetworkBanner(true)
        c.pause().resume()
        // The banner returning to GONE shows the resume check has ended. The rows are then awaited
        // again because they may have been rebuilt.
        waitUntil("the catalogue check") { c.get().findViewById<View>(R.id.main_network_banner).visibility == View.GONE }
        waitForRows(c.get())
    }
}

/**
 * The qualifiers give every test a 960 by 540 dp landscape television configuration unless a test
 * overrides them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityTest : HomeTestBase() {

    /**
     * While /config is held, the splash stays up through 3 s of clock after the rows arrive, and
     * the network hint stays hidden. After release the CMS logo loads. One second later the splash
     * is still up and nothing has been asked; 500 ms more end the splash and request
     * READ_PHONE_STATE alone.
     */
    @Test
    fun startShowsTheCmsSplashForItsDelayThenAsksForMissingPermissions() {
        configHeld { release ->
            val a = home().get()
            idleFor(3000)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.launch_splash_overlay).visibility)
            assertEquals(View.GONE, a.findViewById<View>(R.id.launch_network_status).visibility)
            release()
            val logo = a.findViewById<ImageView>(R.id.launch_splash_logo)
            waitUntil("the CMS image") { logo.drawable != null && logo.scaleType == ImageView.ScaleType.CENTER_CROP }
            idleFor(1000) // /config: splash_display_ms 1200
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.launch_splash_overlay).visibility)
            assertNull(shadowOf(a).lastRequestedPermission)
            idleFor(500) // the rest of the delay and the 220 ms fade
            assertEquals(View.GONE, a.findViewById<View>(R.id.launch_splash_overlay).visibility)
            assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    /**
     * A 503 from /config puts the bundled logo and the connection error on the splash, and the
     * default delay then ends it. READ_PHONE_STATE is granted beforehand, so no permission request
     * follows.
     */
    @Test
    fun unreachableConfigShowsTheBundledLogoAndTheConnectionErrorAndAsksNothingGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        withRoute("/api/v1/config", { it.sendResponseHeaders(503, -1) }) {
            val a = start().get()
            val logo = a.findViewById<ImageView>(R.id.launch_splash_logo)
            val hint = a.findViewById<TextView>(R.id.launch_network_status)
            waitUntil("the bundled logo and the connection error") {
                logo.drawable != null && hint.text.toString() == a.getString(R.string.network_error_check_connection)
            }
            // createdFromResId shows the drawable was built from the packaged resource.
            assertEquals(R.drawable.logo_talnevan, shadowOf(logo.drawable).createdFromResId)
            assertEquals(View.VISIBLE, hint.visibility)
            idleFor(700) // the default 450 ms and the fade
            assertEquals(View.GONE, a.findViewById<View>(R.id.launch_splash_overlay).visibility)
            assertNull(shadowOf(a).lastRequestedPermission)
        }
    }

    /**
     * Each back press at the root shows an exit dialog, found by its message text, and the newest
     * one is used. The negative button keeps the activity and the positive one finishes it. The
     * looper is idled after each click so the result has run.
     */
    @Test
    fun backAtTheRootAsksBeforeExiting() {
        val a = start().get()
        fun exitDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .filter { it.findViewById<TextView>(android.R.id.message)?.text == a.getString(R.string.exit_app_message) }
        fun back(button: Int) {
            a.onBackPressedDispatcher.onBackPressed()
            exitDialogs().last().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        back(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        back(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    /**
     * The first home matches HOME, and the second row lists ids 401, 301, 201 and 101 in that
     * order. A resume check against an unchanged catalogue keeps every ListRow object, compared by
     * identity. Offline, a second activity shows the same rows from the cache along with the
     * connection banner.
     */
    @Test
    fun homeRowsFollowTheCatalogueAreKeptOnResumeAndComeFromTheCacheOffline() {
        val c = home()
        assertEquals(HOME, titles(c.get()))
        assertEquals(listOf(401L, 301L, 201L, 101L), (rows(c.get())[1].adapter as ArrayObjectAdapter).unmodifiableList<StoreApp>().map { it.id })
        val shown = rows(c.get())
        resumeAndCheck(c)
        assertTrue(shown.zip(rows(c.get())).all { (was, now) -> was === now })

        online(false)
        val offline = start().get()
        waitForRows(offline)
        assertEquals(HOME, titles(offline))
        val banner = offline.findViewById<TextView>(R.id.main_network_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(offline.getString(R.string.network_error_check_connection), banner.text.toString())
    }

    /**
     * Selecting card 14 of category 1 loads page 2, leaving 17 cards with the expected 17th. The
     * second page is short, so later selections near the end must not request /apps: the route
     * records every query, and the list must stay empty.
     */
    @Test
    fun aCategoryLoadsItsNextPageAtThePageEndAndStopsAfterAShortPage() {
        val a = home().get()
        val rowIndex = rows(a).indexOfFirst { (it.headerItem as? CategoryHeaderItem)?.categoryId == 1L }
        val apps = rows(a)[rowIndex].adapter as ArrayObjectAdapter
        fun select(card: Int) {
            // Selects the given card in the row without smooth scrolling, then lets 100 ms of
            // clock pass.
            browse(a).setSelectedPosition(rowIndex, false, ListRowPresenter.SelectItemViewHolderTask(card))
            idleFor(100)
        }
        select(14)
        waitUntil("page 2") { apps.size() == 17 }
        assertEquals("Khám Phá Khoa Học", (apps.get(16) as StoreApp).name)
        val asked = mutableListOf<String>()
        withRoute("/api/v1/apps", { asked += it.requestURI.query; it.answer(503, "{}") }) {
            select(16)
            select(14)
            settle()
        }
        assertEquals(emptyList<String>(), asked)
    }

    /**
     * On a 2880 dp wide screen, category 1's row shows its end without any selection, and page 2
     * still loads.
     */
    @Test
    @Config(qualifiers = "w2880dp-h1080dp-land-television")
    fun aRowShowingItsPageEndLoadsTheNextPageUnselected() {
        val a = home().get()
        val apps = rows(a).first { (it.headerItem as? CategoryHeaderItem)?.categoryId == 1L }.adapter
        waitUntil("page 2") { apps.size() == 17 }
    }

    /**
     * The activity is recreated while /config is held, so the reply lands for the destroyed
     * instance. That must not crash, and the new activity's splash must end.
     */
    @Test
    fun aConfigReplyAfterTheSplashActivityWasRecreatedIsDropped() = withoutCrashes {
        configHeld { release ->
            val c = start()
            c.recreate()
            release()
            settle() // the old activity's reply arrives
            assertEquals(View.GONE, c.get().findViewById<View>(R.id.launch_splash_overlay).visibility)
        }
    }

    /**
     * No popup appears while the splash waits on /config, even with the rows loaded. After release
     * the first popup shows. Closing it shows the second, which has no promo row, and closing that
     * leaves the latest dialog dismissed with no newer one.
     */
    @Test
    fun launchPopupsFollowTheSplashOneAfterAnother() {
        configHeld { release ->
            home()
            idleFor(3000)
            assertNull(popup()) // rows are in, the splash is up
            release()
            // Each check advances 100 ms of clock so the splash's timed steps can finish while
            // waiting.
            waitUntil("the first popup") { idleFor(100); popup()?.isShowing == true }
        }
        val first = popup()
        assertEquals("Chào mừng đến Talnevan Store", text(first, R.id.popup_title))
        assertEquals("Đua Xe Demo", text(first, R.id.popup_app_name))
        first!!.findViewById<View>(R.id.popup_btn_close).performClick()
        idleFor(100)
        assertEquals("Kích hoạt bảo hành", text(popup(), R.id.popup_title))
        assertEquals(View.GONE, popup()!!.findViewById<View>(R.id.popup_promo_row).visibility)
        popup()!!.findViewById<View>(R.id.popup_btn_close).performClick()
        idleFor(100)
        assertFalse(popup()!!.isShowing)
    }

    /**
     * Card subtitles follow the package manager. A missing app shows its version and category, the
     * same version installed shows installed, and karaoke installed at code 19 shows an update, so
     * its catalogue version is newer. A resume check refreshes the cards after the installs.
     */
    @Test
    fun appCardsShowInstalledUpdateOrCategoryFromThePackageManager() {
        val c = home()
        idleFor(100)
        assertEquals("v1.2.0 · Công cụ", subtitle(c.get(), "Ghi Chú Demo"))
        install("vn.talnevan.demo.notes", 3, "1.2.0")
        install("vn.talnevan.demo.karaoke", 19, "4.9")
        resumeAndCheck(c)
        idleFor(100)
        assertEquals("v1.2.0 · Đã cài đặt", subtitle(c.get(), "Ghi Chú Demo"))
        assertEquals("v5.0 · Có bản cập nhật", subtitle(c.get(), "Karaoke Gia Đình"))
        assertEquals("v2.0.1 · Trò chơi", subtitle(c.get(), "Đua Xe Demo"))
    }

    /**
     * Each click is checked through the next started Intent. An app card opens AppDetailActivity
     * with its slug key and id, tool and shortcut cards open their screens, and the title orb
     * opens search. The install-mode card flips the stored mode both ways with a toast, and its
     * title changes to match.
     */
    @Test
    fun cardsOpenTheirScreensAndTheInstallModeCardTogglesTheMode() {
        val a = home().get()
        idleFor(100)
        fun opens(title: String): Intent {
            card(a, title).performClick()
            return shadowOf(app).nextStartedActivity
        }
        opens("Ghi Chú Demo").let {
            assertEquals(AppDetailActivity::class.java.name, it.component!!.className)
            assertEquals("ghi-chu-demo", it.getStringExtra(AppDetailActivity.EXTRA_APP_KEY))
            assertEquals(401L, it.getLongExtra(AppDetailActivity.EXTRA_APP_ID, 0))
        }
        assertEquals(TechnicalSupportActivity::class.java.name, opens(a.getString(R.string.tool_tech_support)).component!!.className)
        assertEquals(GuideQrFullscreenActivity::class.java.name, opens(a.getString(R.string.browse_shortcut_guide_qr)).component!!.className)
        assertEquals("health", opens(a.getString(R.string.tool_health_activate_prompt)).getStringExtra("tool_type"))
        a.findViewById<View>(androidx.leanback.R.id.title_orb).performClick()
        assertEquals(StoreSearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The tools row is the last row; selecting it and letting 500 ms pass puts its cards on
        // screen for titleView to find.
        browse(a).setSelectedPosition(rows(a).size - 1, false)
        idleFor(500)
        opens(a.getString(R.string.tool_cleanup)).let {
            assertEquals(DeviceToolsActivity::class.java.name, it.component!!.className)
            assertEquals("cleanup", it.getStringExtra("tool_type"))
        }
        for ((from, to) in listOf(false to true, true to false)) {
            card(a, a.getString(if (from) R.string.tool_install_compat_on else R.string.tool_install_compat_off)).performClick()
            idleFor(100)
            assertEquals(to, InstallModePrefs.isCompatibilityModeEnabled(a))
            val mode = a.getString(if (to) R.string.detail_install_mode_compat_on else R.string.detail_install_mode_compat_off)
            assertEquals(a.getString(R.string.detail_install_mode_switched, mode), ShadowToast.getTextOfLatestToast())
        }
        // card() throws when no card has this title, so this line asserts the card is back in its
        // off state.
        card(a, a.getString(R.string.tool_install_compat_off))
    }

    /**
     * Adds a package to the shadow package manager with the given versionCode and versionName,
     * which the card subtitles are compared against.
     */
    private fun install(pkg: String, code: Long, name: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            longVersionCode = code
            versionName = name
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        },
    )

    /**
     * Walks the whole window view tree depth-first and returns the first TextView with id
     * card_title or tool_title whose text equals the title. error() throws when none is on screen,
     * for example for a card not yet laid out.
     */
    private fun titleView(a: MainActivity, title: String): TextView {
        fun find(v: View): TextView? = when {
            v is TextView && (v.id == R.id.card_title || v.id == R.id.tool_title) && v.text.toString() == title -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(a.window.decorView) ?: error("no card '$title' on screen")
    }

    /**
     * The subtitle is looked up inside the title's direct parent.
     */
    private fun subtitle(a: MainActivity, title: String) =
        (titleView(a, title).parent as View).findViewById<TextView>(R.id.card_subtitle).text.toString()

    /** The card's item view, the one leanback clicks. */
    private fun card(a: MainActivity, title: String): View {
        // Climbs from the title to the first ancestor with a click listener. If none has one, the
        // cast fails at the top of the tree.
        var v: View = titleView(a, title)
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }
}

/** The rules the home screen rests on: catalogue signature, popup sequence, lookup key. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest : HomeTestBase() {

    /**
     * A category list with only ids 1 and 3 rebuilds the rows to match on resume. Featured apps
     * with the same ids but a new version for 401 then produce a new ListRow object, whose first
     * app carries versionCode 4.
     */
    @Test
    fun rowsAreRebuiltWhenACategoryOrAFeaturedVersionChanges() {
        val c = home()
        val categories = """{"code":0,"message":"OK","data":[{"id":1,"name":"Phim","slug":"phim"},{"id":3,"name":"Trò chơi","slug":"tro-choi"}]}"""
        withRoute("/api/v1/categories", { it.answer(200, categories) }) {
            resumeAndCheck(c)
            assertEquals(listOf("Lối tắt" to 3, "Nổi bật" to 4, "Phim" to 15, "Trò chơi" to 2, "Công cụ" to 7), titles(c.get()))
            // Same ids, 401 one version up.
            val featured = listOf(401 to 4, 301 to 7, 201 to 20, 101 to 31)
                .joinToString(",", "[", "]") { (id, v) -> """{"id":$id,"package_name":"p$id","name":"n$id","version_code":$v}""" }
            val before = rows(c.get())[1]
            withRoute("/api/v1/apps/featured", { it.answer(200, """{"code":0,"message":"OK","data":$featured}""") }) {
                resumeAndCheck(c)
            }
            val after = rows(c.get())[1]
            assertFalse(before === after)
            assertEquals(4L, (after.adapter.get(0) as StoreApp).versionCode)
        }
    }

    /**
     * A bare FragmentActivity drives StorePopupDialog.showSequence by itself. The entry with a
     * blank title and empty message is skipped, and the id-only entry shows the default title. The
     * promoted app's install bar opens AppDetailActivity with 42 as both key and id, ignoring the
     * blank slug. That popup is then dismissed, and the fourth entry is not shown after it.
     */
    @Test
    fun popupSequenceDropsEmptyNoticesAndAPromotedAppOpensItsDetailByIdWithoutSlug() {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val promoted = StoreApi.StorePopupPromotedApp(42, slug = " ", name = "Bốn Hai", packageName = "vn.x.fortytwo")
        StorePopupDialog.showSequence(
            a,
            listOf(
                StoreApi.StorePopupData(id = 0, title = "  ", message = ""),
                StoreApi.StorePopupData(id = 7),
                StoreApi.StorePopupData(promotedApp = promoted),
                StoreApi.StorePopupData(title = "Sau cùng"),
            ),
        )
        val idOnly = popup()
        assertEquals(a.getString(R.string.popup_default_title), text(idOnly, R.id.popup_title))
        idOnly!!.findViewById<View>(R.id.popup_btn_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val promo = popup()
        assertEquals("Bốn Hai", text(promo, R.id.popup_app_name))
        promo!!.findViewById<View>(R.id.popup_btn_install_bar).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(app).nextStartedActivity
        assertEquals("42", open.getStringExtra(AppDetailActivity.EXTRA_APP_KEY))
        assertEquals(42L, open.getLongExtra(AppDetailActivity.EXTRA_APP_ID, 0))
        assertSame(promo, popup())
        assertFalse(promo.isShowing)
    }
}
