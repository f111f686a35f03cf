/*
 * Covers the technical-support and guide-QR screens. Both load the store config from
 * `/api/v1/config` and show defaults, hide sections or close when it is missing. `withRoute` swaps
 * the route's handler for the length of a block, making it answer with an error, a reduced config
 * or a delayed reply. Both screens signal that loading has finished with a visible change: the
 * support screen hides its progress view and the guide screen focuses its close button.
 * `waitUntil` polls for that change.
 */
package vn.talnevan.store.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import vn.talnevan.store.R
import vn.talnevan.store.answer
import vn.talnevan.store.settle
import vn.talnevan.store.storeConfigReply
import vn.talnevan.store.waitUntil
import vn.talnevan.store.withRoute
import vn.talnevan.store.withoutCrashes

@RunWith(RobolectricTestRunner::class)
class SupportScreensTest {

    @Before
    fun server() {
        StubServer.shared
    }

    @Test
    fun technicalSupportShowsTheConfigWithOneAnimatorPerView() {
        val activity = Robolectric.buildActivity(TechnicalSupportActivity::class.java).setup().get()
        // The progress view hides once the config request finishes, whether it succeeded or not.
        waitUntil("config") { activity.findViewById<View>(R.id.tech_support_progress).visibility == View.GONE }

        assertEquals("0901 234 567", activity.findViewById<TextView>(R.id.tech_support_zalo_value).text.toString())
        assertEquals("1900 1234", activity.findViewById<TextView>(R.id.tech_support_hotline_value).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tech_support_intro).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tech_support_qr_support_section).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tech_support_guide_qr_row).visibility)
        val rows = activity.findViewById<LinearLayout>(R.id.tech_support_locations_container)
        // The configured locations each give one row, and their badges show store, warranty and
        // both, in config order.
        val badges = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.location_kind_badge).text.toString() }
        assertEquals(
            listOf(R.string.tech_support_kind_store, R.string.tech_support_kind_warranty, R.string.tech_support_kind_both).map { activity.getString(it) },
            badges,
        )
        // Each location row and the back button must have their own `StateListAnimator` instance.
        // A set no smaller than the list proves that no two views share one.
        val animators = (0 until rows.childCount).map { rows.getChildAt(it).stateListAnimator } +
            activity.findViewById<View>(R.id.btn_tech_support_back).stateListAnimator
        assertEquals(animators.size, animators.toSet().size)
    }

    @Test
    fun technicalSupportFallsBackToDefaultsWithoutConfig() {
        // A 500 from the config route leaves the contact fields on the default string resources,
        // hides the QR support section and adds no location rows.
        withRoute("/api/v1/config", { it.answer(500, "{}") }) {
            val activity = Robolectric.buildActivity(TechnicalSupportActivity::class.java).setup().get()
            waitUntil("config error") { activity.findViewById<View>(R.id.tech_support_progress).visibility == View.GONE }
            assertEquals(activity.getString(R.string.support_default_zalo), activity.findViewById<TextView>(R.id.tech_support_zalo_value).text.toString())
            assertEquals(activity.getString(R.string.support_default_hotline), activity.findViewById<TextView>(R.id.tech_support_hotline_value).text.toString())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.tech_support_qr_support_section).visibility)
            assertEquals(0, activity.findViewById<LinearLayout>(R.id.tech_support_locations_container).childCount)
        }
    }

    @Test
    fun configRepliesToScreensRecreatedMeanwhileAreDropped() = withoutCrashes {
        val answered = AtomicInteger()
        // Each request sleeps 300 ms before answering, so the replies arrive after `recreate()`
        // has replaced each activity. The counter goes up only once a reply has been written.
        withRoute("/api/v1/config", { Thread.sleep(300); it.answer(200, storeConfigReply()); answered.incrementAndGet() }) {
            val support = Robolectric.buildActivity(TechnicalSupportActivity::class.java).setup().recreate()
            val guide = Robolectric.buildActivity(GuideQrFullscreenActivity::class.java).setup().recreate()
            // Two screens, each created and then recreated, make 4 config requests. Waiting for
            // all 4 and then `settle()` lets every reply, late ones included, be delivered.
            waitUntil("the four replies") { answered.get() == 4 }
            settle()
            // The recreated instances still finish loading normally: the support progress view is
            // hidden and the guide's close button is focused.
            assertEquals(View.GONE, support.get().findViewById<View>(R.id.tech_support_progress).visibility)
            assertTrue(guide.get().findViewById<View>(R.id.guide_qr_close).isFocused)
        }
    }

    @Test
    fun guideQrShowsTheConfiguredImageAndFocusesClose() {
        val activity = Robolectric.buildActivity(GuideQrFullscreenActivity::class.java).setup().get()
        val close = activity.findViewById<View>(R.id.guide_qr_close)
        // Focus moves to the close button once the configured image has loaded, so focus is the
        // sign to wait for before checking the drawable.
        waitUntil("guide QR image") { close.isFocused }
        assertNotNull(activity.findViewById<ImageView>(R.id.guide_qr_image).drawable)
    }

    @Test
    fun guideQrWithoutUrlSaysSoAndCloses() {
        // This config has a support section but no guide image URL, so the screen shows the
        // guide-missing toast and finishes.
        withRoute("/api/v1/config", { it.answer(200, """{"code":0,"message":"OK","data":{"support":{"zalo":"1"}}}""") }) {
            val activity = Robolectric.buildActivity(GuideQrFullscreenActivity::class.java).setup().get()
            waitUntil("finish") { activity.isFinishing }
            assertEquals(activity.getString(R.string.guide_qr_missing), ShadowToast.getTextOfLatestToast())
        }
    }
}
