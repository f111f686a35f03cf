/*
 * Start launcher (stand-in for a TV and its home launcher): starts the stand-in server, points the
 * app at it, starts MainActivity under Robolectric from the package's launcher intent, runs the
 * main looper until the splash is gone and the home rows are loaded, prints each row with its
 * cards and writes a screenshot of the window to target/screens/main.png. Run by `mvn -B test
 * -Pstart`; not part of the plain test run.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubServer
import vn.talnevan.store.MainActivity
import vn.talnevan.store.R
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.model.ToolMenuItem
import vn.talnevan.store.presenter.CategoryHeaderItem

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartMain {

    @Test
    fun start() {
        val server = StubServer.shared
        println("Stand-in server: ${server.baseUrl} (store API ${server.storeApiUrl})")
        val app = RuntimeEnvironment.getApplication()
        // The TV is online: its active network has internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity" }
        val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val browse = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as BrowseSupportFragment
        val overlay = activity.findViewById<View>(R.id.launch_splash_overlay)
        val toolsTitle = activity.getString(R.string.tools_row_title)
        fun rows() = (0 until (browse.adapter?.size() ?: 0)).mapNotNull { browse.adapter.get(it) as? ListRow }
        runUntil("the splash to go and the rows to load") {
            val rows = rows()
            val last = rows.lastOrNull()?.headerItem
            overlay.visibility == View.GONE && last != null && last !is CategoryHeaderItem && last.name == toolsTitle &&
                rows.all { it.headerItem !is CategoryHeaderItem || it.adapter.size() > 0 }
        }

        for (row in rows()) {
            println("\n${row.headerItem.name}")
            val cards = row.adapter as ArrayObjectAdapter
            for (i in 0 until cards.size()) {
                when (val card = cards.get(i)) {
                    is StoreApp -> println("  - ${card.name}  v${card.versionName}  (${card.package_name})")
                    is ToolMenuItem -> println("  - ${card.title}")
                }
            }
        }

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/screens/main.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nScreenshot (${window.width}x${window.height}): $png")

        runUntil("the launch popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val popupTitle = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_title)
        println("Popup: ${popupTitle.text}")
    }

    /** The host's clock: runs the main looper, advancing its time, until [done] holds. */
    private fun runUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
