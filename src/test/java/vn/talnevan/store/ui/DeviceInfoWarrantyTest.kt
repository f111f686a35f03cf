/*
 * Drives the device-health warranty panel end to end: shop-page lookup, caching, the re-lookup
 * dialog, the not-found path with its activation QR and form, and the web page that fills in
 * forms. `openHealth` stores a query in `WarrantyFormPrefs` before `startTool` opens the health
 * screen, so the first lookup runs on that stored query. Every expected URL and record comes from
 * the shared `StubServer`. Most tests poll with `waitUntil`, because lookups finish
 * asynchronously. The web-view test instead fires `onPageFinished` by hand and advances the main
 * looper so that timed scripts run.
 */
package vn.talnevan.store.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubserver.StubServer
import vn.talnevan.store.R
import vn.talnevan.store.util.WarrantyBrowseHelper
import vn.talnevan.store.util.WarrantyFormPrefs
import vn.talnevan.store.util.WarrantyResultCache
import vn.talnevan.store.waitUntil

@RunWith(RobolectricTestRunner::class)
class DeviceInfoWarrantyTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so that tests can compare the screen's URLs with the server's `activationPageUrl` and
     * `warrantyPageUrl`.
     */
    private lateinit var server: StubServer

    @Before
    fun pointAtStandIn() {
        server = StubServer.shared
    }

    /**
     * The query must be saved before the activity starts, because the screen's first lookup uses
     * the saved value rather than anything typed.
     */
    private fun openHealth(savedQuery: String): DeviceToolsActivity {
        WarrantyFormPrefs.save(app, savedQuery)
        return startTool(DeviceToolsActivity.TYPE_HEALTH).get()
    }

    @Test
    fun registeredSerialIsFoundThroughTheShopPageCachedAndLookedUpAgainFromTheDialog() {
        val activity = openHealth("TLV2024S1000123")
        // The Android row is expected to show "API 35", the SDK level this runner reports.
        assertTrue(activity.findViewById<TextView>(R.id.info_warranty_value_android).text.contains("API 35"))
        val result = activity.findViewById<TextView>(R.id.info_warranty_result_text)
        // Only the shop page's fragment names the customer; dates are shown as dd/MM/yyyy.
        waitUntil("shop page result") { result.text.contains("Khách hàng:\nNguyễn Văn An") }
        assertTrue(result.text.contains("Ngày kích hoạt:\n15/03/2024"))
        // A shop-page hit is stored under the serial as the `AsHtml` variant. After that,
        // `hasCachedWarrantyInfo` reports true for the app.
        assertTrue(WarrantyResultCache.get(app, "TLV2024S1000123") is WarrantyResultCache.CachedDisplay.AsHtml)
        assertTrue(WarrantyBrowseHelper.hasCachedWarrantyInfo(app))

        // The activated button opens the lookup dialog, whose input is prefilled with the saved
        // query.
        activity.findViewById<Button>(R.id.info_warranty_btn_activated).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.warranty_lookup_dialog_input)
        assertEquals("TLV2024S1000123", input.text.toString())
        // A single space counts as empty: the lookup is refused with the need-identifier toast and
        // no request is made.
        input.setText(" ")
        dialog.findViewById<Button>(R.id.warranty_lookup_dialog_btn_lookup).performClick()
        assertEquals(app.getString(R.string.info_warranty_need_identifier), ShadowToast.getTextOfLatestToast())
        // A phone number is accepted as an identifier. It finds a different record and replaces
        // the saved lookup query, as the last assertion checks.
        input.setText("0912345678")
        dialog.findViewById<Button>(R.id.warranty_lookup_dialog_btn_lookup).performClick()
        waitUntil("lookup by phone") { result.text.contains("Trần Thị Bình") }
        assertEquals("0912345678", WarrantyFormPrefs.peekSavedLookupQuery(app))
    }

    @Test
    fun unknownSerialShowsNotFoundWithTheActivationQrAndOpensTheActivationPage() {
        // A serial the server does not know sends the screen down the not-found path.
        val activity = openHealth("UNKNOWN-1")
        val block = activity.findViewById<View>(R.id.info_warranty_activation_block)
        // The activation block only becomes visible after the failed lookup returns, so the test
        // waits for it before checking the text.
        waitUntil("activation block") { block.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.info_warranty_not_found), activity.findViewById<TextView>(R.id.info_warranty_result_text).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.info_warranty_activation_url_text).text.contains(server.activationPageUrl))
        // The QR is rendered into a bitmap drawable, and the test only requires a width of at
        // least 64 px.
        assertTrue((activity.findViewById<ImageView>(R.id.info_warranty_qr).drawable as BitmapDrawable).bitmap.width >= 64)
        // The web button hands off to `WarrantyWebLookupActivity` in activation mode, with the
        // page URL and the serial as extras.
        activity.findViewById<Button>(R.id.info_warranty_btn_web).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(server.activationPageUrl, web.getStringExtra(WarrantyWebLookupActivity.EXTRA_PAGE_URL))
        assertTrue(web.getBooleanExtra(WarrantyWebLookupActivity.EXTRA_ACTIVATION_FLOW, false))
        assertEquals("UNKNOWN-1", web.getStringExtra(WarrantyWebLookupActivity.EXTRA_ACTIVATION_SERIAL))
    }

    @Test
    fun activationFormLoadsTheShopListsRefusesEmptyFieldsAndRegisters() {
        // `nanoTime` gives a serial the server has never seen, so the lookup always fails first
        // and each run registers a fresh record.
        val serial = "TLVTEST" + System.nanoTime()
        val activity = openHealth(serial)
        val block = activity.findViewById<View>(R.id.info_warranty_activation_block)
        waitUntil("activation block") { block.visibility == View.VISIBLE }
        // Tapping the activation block itself, not the web button, opens the in-app activation
        // form dialog.
        block.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val province = dialog.findViewById<Spinner>(R.id.activation_spinner_province)
        val product = dialog.findViewById<Spinner>(R.id.activation_spinner_product)
        // The spinners fill from the server asynchronously. A count of 5 means the province list
        // has arrived; index 1 and product index 2 are the entries picked later.
        waitUntil("form lists") { province.adapter?.count == 5 }
        assertEquals("Hà Nội", province.adapter.getItem(1))
        assertEquals("Talnevan TV Box Pro 4K", product.adapter.getItem(2))
        val submit = dialog.findViewById<Button>(R.id.activation_btn_submit)
        val error = dialog.findViewById<TextView>(R.id.activation_error_text)
        // With no fields filled in, submit is refused with the required-fields message shown in
        // the dialog, not as a toast.
        submit.performClick()
        assertEquals(app.getString(R.string.info_warranty_activation_required_fields), error.text.toString())
        dialog.findViewById<EditText>(R.id.activation_input_name).setText("Lê Văn Cường")
        dialog.findViewById<EditText>(R.id.activation_input_phone).setText("0987654321")
        dialog.findViewById<EditText>(R.id.activation_input_address).setText("12 Lý Thường Kiệt")
        // Even with name, phone and address filled in, spinners left at their starting positions
        // are refused with the `pick_not_first_two` message.
        submit.performClick()
        assertEquals(app.getString(R.string.info_warranty_activation_pick_not_first_two), error.text.toString())
        province.setSelection(1)
        product.setSelection(2)
        // Choosing province 1 and product 2 passes validation. A successful submit closes the
        // dialog and shows the ok toast.
        submit.performClick()
        waitUntil("activation") { !dialog.isShowing }
        assertEquals(app.getString(R.string.info_warranty_activation_submit_ok), ShadowToast.getTextOfLatestToast())
        val result = activity.findViewById<TextView>(R.id.info_warranty_result_text)
        // After registering, the screen looks the serial up again. The new record, with the
        // entered name and the serial, replaces the not-found text and the activation block is
        // hidden.
        waitUntil("new record found") { result.text.contains("Lê Văn Cường") && result.text.contains(serial) }
        assertEquals(View.GONE, block.visibility)
    }

    /**
     * Under this runner the `WebView` never loads pages, so the page lifecycle is driven by hand
     * through the shadow's client and the main looper.
     */
    @Test
    fun webPageLoadsAndFillsTheLookupOrTheActivationForm() {
        /** The page's web view once a load has finished and [ms] of its timed scripts have run. */
        fun loaded(view: WebView, ms: Long = 500): ShadowWebView = shadowOf(view).also { web ->
            web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
            // The injected scripts run on timers. Advancing the looper by `ms` lets them fire and
            // record their `evaluateJavascript` calls on the shadow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        }
        // Each call builds and sets up a new activity from the given intent and returns only its
        // web view.
        fun webView(intent: Intent): WebView =
            Robolectric.buildActivity(WarrantyWebLookupActivity::class.java, intent).setup().get().findViewById(R.id.warranty_web_view)
        val lookupView = webView(
            Intent(app, WarrantyWebLookupActivity::class.java).putExtra(WarrantyWebLookupActivity.EXTRA_FILL_AND_SUBMIT, "TLV2024S1000123"),
        )
        // With only `EXTRA_FILL_AND_SUBMIT`, the activity loads the server's warranty page and
        // injects a script that fills in the quoted serial and clicks the button.
        val lookup = loaded(lookupView)
        assertEquals(server.warrantyPageUrl, lookup.lastLoadedUrl)
        assertTrue(lookup.lastEvaluatedJavascript.contains("\"TLV2024S1000123\"") && lookup.lastEvaluatedJavascript.contains("btn.click()"))
        // The page took the click: the remaining attempts and the result page's load submit nothing more.
        lookup.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // After the callback reported "true", 3000 ms of timers plus another finished load inject
        // no script that mentions the serial again.
        assertFalse(loaded(lookupView, 3000).lastEvaluatedJavascript.contains("TLV2024S1000123"))
        // The activation flow uses `EXTRA_PAGE_URL` as the page to load and fills the serial into
        // the page's `input[name="serial"]` field.
        val activation = loaded(webView(
            Intent(app, WarrantyWebLookupActivity::class.java)
                .putExtra(WarrantyWebLookupActivity.EXTRA_PAGE_URL, server.activationPageUrl)
                .putExtra(WarrantyWebLookupActivity.EXTRA_ACTIVATION_FLOW, true)
                .putExtra(WarrantyWebLookupActivity.EXTRA_ACTIVATION_SERIAL, "S-42"),
        ))
        assertEquals(server.activationPageUrl, activation.lastLoadedUrl)
        assertTrue(activation.lastEvaluatedJavascript.contains("\"S-42\"") && activation.lastEvaluatedJavascript.contains("input[name=\"serial\"]"))
    }
}
