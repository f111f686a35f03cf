/*
 * Drives the warranty record lookup, the shop-page lookup, the activation form and its submit, the
 * date text helpers and the result cache. Replies arrive through callbacks, so await hands each
 * call a callback that stores its LoadResult and spins the main looper until it is set. Cases that
 * need unusual replies use withReplies, which mounts /t6/ on the shared stub server and answers
 * from the replies map. Each test fills that map inside the block, just before the call that reads
 * it. The warranty API address comes from a system property, so the first test points it at /t6
 * paths and restores it in finally.
 */
package vn.talnevan.store.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import vn.talnevan.store.answer
import vn.talnevan.store.api.WarrantyActivationApi.Option
import vn.talnevan.store.api.WarrantyActivationApi.SubmitOutcome
import vn.talnevan.store.api.WarrantySiteApi.Outcome
import vn.talnevan.store.network.HttpStatusException
import vn.talnevan.store.util.WarrantyDateText
import vn.talnevan.store.util.WarrantyResultCache
import vn.talnevan.store.util.WarrantyResultCache.CachedDisplay
import vn.talnevan.store.waitUntil
import vn.talnevan.store.withRoute

@RunWith(RobolectricTestRunner::class)
class WarrantyRulesTest {
    private val server = StubServer.shared
    /**
     * Filled per case inside withReplies; the route reads it on the server's thread at the moment
     * each request arrives.
     */
    private val replies = mutableMapOf<String, String>()
    private val t6 = "${server.baseUrl}/t6"

    private fun <T> await(call: ((LoadResult<T>) -> Unit) -> Unit): LoadResult<T> {
        var out: LoadResult<T>? = null
        call { out = it }
        // The callback can come from another thread, so the main looper is idled until it runs;
        // waitUntil fails the test after its default timeout.
        waitUntil("reply") { out != null }
        return out!!
    }

    /** While [block] runs, `/t6/NAME` on the stand-in answers `replies[NAME]`, or 404. */
    private fun <T> withReplies(block: () -> T): T = withRoute("/t6/", { ex ->
        ex.requestBody.readBytes()
        // The key keeps everything after /t6/, trailing slash included, so a request to /t6/act/
        // is answered from the entry named act/.
        val body = replies[ex.requestURI.path.removePrefix("/t6/")]
        if (body == null) ex.answer(404, "-") else ex.answer(200, body)
    }, block)

    @Test
    fun warrantyApiRepliesHitCodeAndNullData() {
        val hit = await<WarrantyApi.WarrantyRecord?> { WarrantyApi.lookup(serial = "TLV2025PRO004567", callback = it) }
        assertEquals("PRO4K-4G32G", (hit as LoadResult.Ok).value?.model)
        assertEquals(LoadResult.Ok(null), await<WarrantyApi.WarrantyRecord?> { WarrantyApi.lookup(serial = "NOPE", callback = it) })
        // The original value is saved so the finally block can put it back for the other tests in
        // the run.
        val base = System.getProperty("talnevan.warranty.api")
        try {
            withReplies {
                // A reply whose code is not 0 reads as Ok(null), no record, even though data is
                // present. It is not turned into an error.
                replies["w"] = """{"code":7,"message":"refused","data":{"serial":"X"}}"""
                System.setProperty("talnevan.warranty.api", "$t6/w")
                assertEquals(LoadResult.Ok(null), await<WarrantyApi.WarrantyRecord?> { WarrantyApi.lookup(serial = "X", callback = it) })
                System.setProperty("talnevan.warranty.api", "$t6/gone")
                // A name missing from replies gives 404, which surfaces as Err carrying
                // HttpStatusException. It is not flagged as a network failure, in line with the
                // 404 rule in StoreClientRulesTest.
                val err = await<WarrantyApi.WarrantyRecord?> { WarrantyApi.lookup(serial = "X", callback = it) } as LoadResult.Err
                assertEquals(404, (err.error as HttpStatusException).httpCode)
                assertFalse(err.isNetworkFailure)
            }
        } finally {
            System.setProperty("talnevan.warranty.api", base)
        }
    }

    @Test
    fun shopLookupOutcomes() {
        // Every lookup here is expected to succeed; the Outcome value inside Ok is what tells the
        // cases apart.
        fun lookup(q: String, page: String) = (await<Outcome> { WarrantySiteApi.lookup(q, page, it) } as LoadResult.Ok).value
        val html = lookup("TLV2024S1000123", server.warrantyPageUrl) as Outcome.Html
        assertTrue(html.raw.contains("Nguyễn Văn An"))
        assertEquals(Outcome.NoMatch, lookup("NOPE", server.warrantyPageUrl))
        // A page without a nonce, and WordPress refusing the action (0) or the nonce (-1), go to REST.
        assertEquals(Outcome.UseRestInstead, lookup("X", server.activationPageUrl))
        withReplies {
            // A page carrying a nonce and an ajax URL that points back into /t6, so each pass can
            // change only the ajax reply.
            replies["page"] = """<div id="security">n1</div><div id="ajaxurl">$t6/ajax</div>"""
            for (denied in listOf("0", "-1")) {
                replies["ajax"] = denied
                assertEquals(Outcome.UseRestInstead, lookup("X", "$t6/page"))
            }
        }
    }

    @Test
    fun activationFormParsingAndReplyMarkers() {
        // Parsed from the stub server's activation page: four provinces starting with HANOI, three
        // products, an absolute admin-ajax URL, a path-only referer and a non-empty nonce.
        val meta = (await<WarrantyActivationApi.FormMeta> { WarrantyActivationApi.fetchFormMeta(server.activationPageUrl, it) } as LoadResult.Ok).value
        assertEquals(Option("HANOI", "Hà Nội"), meta.provinces.first())
        assertEquals(4, meta.provinces.size)
        assertEquals(3, meta.products.size)
        assertEquals("${server.baseUrl}/wp-admin/admin-ajax.php", meta.ajaxUrl)
        assertEquals("/baohanh/", meta.referer)
        assertTrue(meta.nonce.isNotEmpty())
        withReplies {
            // No province list: the built-in one; a product without a value is kept by its label.
            replies["act/"] = """<script>var w = {"ajaxUrl": "$t6/ajax"};</script>
                <select name="products"><option value="">Box &amp; remote</option></select>"""
            // The key act/ matches because withReplies keeps the trailing slash of the requested
            // path.
            val bare = (await<WarrantyActivationApi.FormMeta> { WarrantyActivationApi.fetchFormMeta("$t6/act/", it) } as LoadResult.Ok).value
            // Over 60 provinces can only come from the built-in list, since this page offers none;
            // the &amp; in the product label is unescaped to &.
            assertTrue(bare.provinces.size > 60)
            assertEquals(listOf(Option("", "Box & remote")), bare.products)
            val form = WarrantyActivationApi.ActivationForm("An", "0901", "HN", "HANOI", "Hà Nội", "Box & remote", "S1", "")
            // JSON replies are judged by their success flag, with the message taken from
            // data.message or from a plain string data. In HTML, an error-class element yields
            // Failure even when a success element is also present. A reply with neither marker
            // gets the generic failure text.
            for ((reply, outcome) in listOf(
                """{"success":false,"data":{"message":"Sai serial"}}""" to SubmitOutcome.Failure("Sai serial"),
                """{"success":false,"data":"Hết hạn"}""" to SubmitOutcome.Failure("Hết hạn"),
                """{"success":true,"data":"OK"}""" to SubmitOutcome.Success,
                """<p class="active-warranty-success">OK</p><div class="active-warranty-error">Trùng serial</div>""" to
                    SubmitOutcome.Failure("Trùng serial"),
                """<span class="active-warranty-success">Đã nhận</span>""" to SubmitOutcome.Success,
                "<html>?</html>" to SubmitOutcome.Failure("Không nhận được xác nhận thành công từ máy chủ."),
            )) {
                replies["ajax"] = reply
                // The reply text is the assertion message, so a failing pair names itself.
                assertEquals(reply, LoadResult.Ok(outcome), await<SubmitOutcome> { WarrantyActivationApi.submit("$t6/act/", bare, form, it) })
            }
        }
    }

    @Test
    fun warrantyDatesParseStrictlyAndAddOneYear() {
        // ISO and compact eight-digit dates become dd/MM/yyyy even with surrounding spaces,
        // 31/02/2024 comes back as given, and null gives an empty string.
        assertEquals("05/03/2024", WarrantyDateText.formatDisplay("2024-03-05"))
        assertEquals("05/03/2024", WarrantyDateText.formatDisplay(" 20240305 "))
        assertEquals("31/02/2024", WarrantyDateText.formatDisplay("31/02/2024"))
        assertEquals("", WarrantyDateText.formatDisplay(null))
        // A year after 29/02/2024 lands on 28/02/2025, since 2025 has no 29 February; the Iso
        // variant returns the result as yyyy-MM-dd.
        assertEquals("28/02/2025", WarrantyDateText.addOneYearWebSubmit("29/02/2024"))
        assertEquals("2025-03-05", WarrantyDateText.addOneYearWebSubmitIso("05/03/2024"))
    }

    @Test
    fun resultCacheKeysOnTheTrimmedQuery() {
        val ctx = RuntimeEnvironment.getApplication()
        // Stored under " SER1 " and found under SER1, so keys are trimmed; the miss on ser1 shows
        // they stay case-sensitive.
        WarrantyResultCache.putHtml(ctx, " SER1 ", "<p>A: b</p>")
        assertEquals(CachedDisplay.AsHtml("<p>A: b</p>"), WarrantyResultCache.get(ctx, "SER1"))
        assertNull(WarrantyResultCache.get(ctx, "ser1"))
        val record = WarrantyApi.WarrantyRecord(serial = "SER1")
        WarrantyResultCache.putRecord(ctx, "SER1", record)
        assertEquals(CachedDisplay.AsRecord(record), WarrantyResultCache.get(ctx, "SER1"))
        // A record whose only content is a blank note reads back as null, so it is not served as a
        // cached result.
        WarrantyResultCache.putRecord(ctx, "SER2", WarrantyApi.WarrantyRecord(note = " "))
        assertNull(WarrantyResultCache.get(ctx, "SER2"))
        // clear trims its key as well, so "SER1 " removes the entry stored for SER1.
        WarrantyResultCache.clear(ctx, "SER1 ")
        assertNull(WarrantyResultCache.get(ctx, "SER1"))
    }
}
