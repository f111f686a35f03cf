/*
 * Looks up a warranty by loading a web page, pulling a security nonce and an AJAX endpoint out of
 * its HTML, then POSTing the search term to that endpoint and sorting the reply into one of three
 * outcomes. lookup runs the blocking fetchOutcome on an IO scope and posts the result back on the
 * main thread. Any thrown error or unusable reply becomes UseRestInstead.
 */
package vn.talnevan.store.api

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import vn.talnevan.store.network.HttpStatusException
import vn.talnevan.store.network.StoreHttp
import java.util.Locale
import java.util.regex.Pattern

object WarrantySiteApi {

    private const val TAG = "WarrantySiteApi"
    /**
     * Can be overridden through a system property, and is used whenever the caller passes a blank
     * page URL.
     */
    val DEFAULT_WARRANTY_PAGE: String = System.getProperty("talnevan.warranty.page", "https://warranty-shop.example/tra-cuu-bao-hanh/")

    /**
     * The SupervisorJob means one failed lookup does not cancel the scope for later lookups.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"

    sealed class Outcome {
        /**
         * Holds a trimmed AJAX fragment that is non-empty, is not "0" or "-1", and was not flagged
         * by isExplicitNoMatch.
         */
        data class Html(val raw: String) : Outcome()

        /** AJAX trả slot rỗng thật (vd. "Không tìm thấy kết quả"). */
        object NoMatch : Outcome()

        /** Không lấy được HTML (mạng, thiếu nonce, WP từ chối tạm thời…). */
        object UseRestInstead : Outcome()
    }

    /**
     * The callback runs once per call and always receives LoadResult.Ok, so failures reach the
     * caller only as UseRestInstead.
     */
    fun lookup(
        search: String,
        cskhPageUrl: String,
        callback: (LoadResult<Outcome>) -> Unit,
    ) {
        val q = search.trim()
        if (q.isEmpty()) {
            // A blank query skips the network entirely and answers on Main.immediate.
            ioScope.launch(Dispatchers.Main.immediate) {
                callback(LoadResult.Ok(Outcome.UseRestInstead))
            }
            return
        }
        // For example, a cskhPageUrl of "  " falls back to DEFAULT_WARRANTY_PAGE.
        val page = cskhPageUrl.trim().ifEmpty { DEFAULT_WARRANTY_PAGE }
        ioScope.launch {
            val outcome = try {
                fetchOutcome(q, page)
            } catch (e: Throwable) {
                Log.e(TAG, "lookup failed", e)
                Outcome.UseRestInstead
            }
            withContext(Dispatchers.Main) {
                callback(LoadResult.Ok(outcome))
            }
        }
    }

    /**
     * Captures the trimmed text of the element with id security; markup nested inside it prevents
     * a match.
     */
    private val reSecurity =
        Pattern.compile(
            "<div[^>]*id=\"security\"[^>]*>\\s*([^<]+?)\\s*</div>",
            Pattern.DOTALL or Pattern.CASE_INSENSITIVE,
        )

    private val reAjaxUrl =
        Pattern.compile(
            "<div[^>]*id=\"ajaxurl\"[^>]*>\\s*([^<]+?)\\s*</div>",
            Pattern.DOTALL or Pattern.CASE_INSENSITIVE,
        )

    /**
     * Makes blocking calls, so it must run off the main thread; the GET must come first because
     * the POST needs the nonce from that page.
     */
    private fun fetchOutcome(search: String, pageUrl: String): Outcome {
        val getReq = Request.Builder()
            .url(pageUrl)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .get()
            .build()

        val html =
            StoreHttp.jsonClient.newCall(getReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "warranty page HTTP ${resp.code}")
                    // Unlike the AJAX failure below, this throws instead of returning; lookup
                    // catches it.
                    throw HttpStatusException(resp.code)
                }
                resp.body?.string().orEmpty()
            }

        val nonce = reSecurity.matcher(html).let { m ->
            if (m.find()) m.group(1)?.trim().orEmpty() else ""
        }
        if (nonce.isEmpty()) {
            Log.w(TAG, "no nonce on page")
            return Outcome.UseRestInstead
        }

        val ajaxFromPage =
            reAjaxUrl.matcher(html).let { m ->
                if (m.find()) m.group(1)?.trim().orEmpty() else ""
            }
        val ajaxUrl = ajaxFromPage.ifEmpty { defaultAjaxUrl(pageUrl) }

        val body =
            FormBody.Builder()
                .add("action", "load_search_warranty")
                .add("search", search)
                .add("security", nonce)
                .build()

        val ajaxReq =
            Request.Builder()
                .url(ajaxUrl)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "*/*")
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Referer", pageUrl)
                .post(body)
                .build()

        val fragment =
            StoreHttp.jsonClient.newCall(ajaxReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "ajax HTTP ${resp.code}")
                    // Returns from fetchOutcome out of the inline use block, which still closes
                    // the response.
                    return Outcome.UseRestInstead
                }
                resp.body?.string()?.trim().orEmpty()
            }

        // Empty, "0" and "-1" bodies are treated as a refused request, not as a real empty result.
        if (fragment.isEmpty() || fragment == "0" || fragment == "-1") {
            Log.w(TAG, "ajax empty or wp denied (body len=${fragment.length})")
            return Outcome.UseRestInstead
        }

        if (isExplicitNoMatch(fragment)) {
            return Outcome.NoMatch
        }

        return Outcome.Html(fragment)
    }

    private fun defaultAjaxUrl(pageUrl: String): String {
        val ajax = pageUrl.toHttpUrlOrNull()?.resolve("/wp-admin/admin-ajax.php")
            ?: return "https://warranty-shop.example/wp-admin/admin-ajax.php"
        return ajax.toString()
    }

    private fun isExplicitNoMatch(html: String): Boolean {
        // Markers are matched as substrings anywhere in the lowercased fragment.
        val t = html.lowercase(Locale.ROOT)
        if (t.contains("no-result") ||
            t.contains("search-no-result") ||
            t.contains("không tìm thấy kết quả") ||
            t.contains("không có số serial")
        ) {
            return true
        }
        return false
    }
}
