/*
 * Stand-in for the warranty services: the REST lookup WarrantyApi calls
 * (`GET /api/v1/warranty?serial=&phone=`), and the shop's WordPress site: the lookup page
 * (`/tra-cuu-bao-hanh/`, nonce and ajax URL in hidden divs), the activation page (`/baohanh/`,
 * the activation form with its nonce fields and options) and `/wp-admin/admin-ajax.php` with the
 * actions `load_search_warranty` and `active_warranty`. Records come from data/warranty.json into
 * a copy per server; an activation adds to that copy, so both lookups then find it.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

internal class WarrantyStub(dataDir: File, base: String) {

    private class Option(val value: String, val label: String)

    private class Record(
        val serial: String,
        val phone: String?,
        val customer: String?,
        val product_name: String?,
        val model: String?,
        val activated_at: String?,
        val warranty_end: String?,
        val warranty_until: String?,
        val note: String?,
    )

    private class Data(val provinces: List<Option>, val products: List<String>, val records: List<Record>)

    private val data = gson.fromJson(readData(dataDir, "warranty.json", base), Data::class.java)
    private val records = CopyOnWriteArrayList(data.records)
    private val searchNonce = nonce()
    private val activationNonce = nonce()
    private val ajaxUrl = "$base/wp-admin/admin-ajax.php"

    private val lookupHtml = readData(dataDir, "pages/tra-cuu-bao-hanh.html", base)
        .replace("{security}", searchNonce)
        .replace("{ajaxurl}", ajaxUrl)

    private val activationHtml = readData(dataDir, "pages/baohanh.html", base)
        .replace("{nonce}", activationNonce)
        .replace("{post_nonce}", nonce())
        .replace("{ajaxurl}", ajaxUrl)
        .replace("{provinces}", data.provinces.joinToString("") { option(it.value, it.label) })
        .replace("{products}", data.products.joinToString("") { option(it, it) })

    fun rest(ex: HttpExchange) {
        val query = parseForm(ex.requestURI.rawQuery)
        val serial = query["serial"].orEmpty().trim()
        val phone = query["phone"].orEmpty().trim()
        val hit = if (serial.isEmpty() && phone.isEmpty()) {
            null
        } else {
            records.firstOrNull {
                (serial.isEmpty() || it.serial.equals(serial, ignoreCase = true)) && (phone.isEmpty() || it.phone == phone)
            }
        }
        val record = hit?.let {
            linkedMapOf(
                "product_name" to it.product_name,
                "activated_at" to it.activated_at,
                "warranty_end" to it.warranty_end,
                "warranty_until" to it.warranty_until,
                "serial" to it.serial,
                "model" to it.model,
                "note" to it.note,
            )
        }
        val message = if (record == null) "Không tìm thấy thông tin bảo hành" else "OK"
        ex.replyJson(200, linkedMapOf("code" to 0, "message" to message, "data" to record))
    }

    fun lookupPage(ex: HttpExchange) = page(ex, "/tra-cuu-bao-hanh", lookupHtml)

    fun activationPage(ex: HttpExchange) = page(ex, "/baohanh", activationHtml)

    private fun page(ex: HttpExchange, path: String, html: String) {
        if (ex.requestURI.path.trimEnd('/') != path) return ex.replyHtml(404, "<h1>404</h1>")
        ex.replyHtml(200, html)
    }

    /** Like WordPress, the body is `0` for an unknown action and `-1` when the nonce check fails. */
    fun adminAjax(ex: HttpExchange) {
        val form = parseForm(
            if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ex.requestURI.rawQuery,
        )
        // A missing or unknown action gets the body `0` here with status 200, whereas WordPress's
        // admin-ajax.php sends that `0` with status 400.
        when (form["action"]) {
            "load_search_warranty" -> search(ex, form)
            "active_warranty" -> activate(ex, form)
            else -> ex.replyHtml(200, "0")
        }
    }

    private fun search(ex: HttpExchange, form: Map<String, String>) {
        if (form["security"] != searchNonce) return ex.replyHtml(200, "-1")
        val q = form["search"].orEmpty().trim()
        val hits = records.filter { q.isNotEmpty() && (it.serial.equals(q, ignoreCase = true) || it.phone == q) }
        if (hits.isEmpty()) {
            return ex.replyHtml(200, "<div class=\"search-no-result\">Không tìm thấy kết quả cho: ${esc(q)}</div>")
        }
        ex.replyHtml(200, hits.joinToString("\n") { fragment(it) })
    }

    private fun fragment(r: Record): String {
        val lines = listOf(
            "Khách hàng" to r.customer,
            "Sản phẩm" to r.product_name,
            "Model" to r.model,
            "Số serial" to r.serial,
            "Ngày kích hoạt" to r.activated_at,
            "Hạn bảo hành" to r.warranty_until,
            "Ghi chú" to r.note,
        ).filter { !it.second.isNullOrBlank() }
        return "<div class=\"warranty-result\">\n<h4>Thông tin bảo hành</h4>\n" +
            lines.joinToString("") { (label, value) -> "<p>$label: ${esc(value!!)}</p>\n" } + "</div>"
    }

    private fun activate(ex: HttpExchange, form: Map<String, String>) {
        fun field(vararg names: String) = names.firstNotNullOfOrNull { form[it]?.trim()?.takeIf(String::isNotEmpty) }
        if (form["nonce"] != activationNonce) return answer(ex, false, "Phiên làm việc đã hết hạn, vui lòng tải lại trang.")
        val name = field("fullName", "name")
        val tel = field("tel", "phone")
        val serial = field("serial", "imei")
        val product = field("products", "product")
        val province = field("provinces", "province")
        val missing = listOf("họ tên" to name, "số điện thoại" to tel, "số serial" to serial, "sản phẩm" to product, "tỉnh/thành" to province)
            .filter { it.second == null }
            .map { it.first }
        if (missing.isNotEmpty()) return answer(ex, false, "Vui lòng nhập đủ: ${missing.joinToString(", ")}.")
        val activated = date(form["dateActive"]) ?: LocalDate.now()
        val until = (date(form["dateExp"]) ?: activated.plusYears(1)).toString()
        synchronized(records) {
            if (records.any { it.serial.equals(serial, ignoreCase = true) }) {
                return answer(ex, false, "Số serial $serial đã được kích hoạt bảo hành.")
            }
            records.add(Record(serial!!, tel, name, product, null, activated.toString(), until, until, "Kích hoạt trực tuyến"))
        }
        answer(ex, true, "Kích hoạt bảo hành thành công. Thông tin đang được xử lý trong 48h.")
    }

    private fun answer(ex: HttpExchange, success: Boolean, message: String) =
        ex.replyJson(200, linkedMapOf("success" to success, "data" to mapOf("message" to message)))

    private fun date(raw: String?): LocalDate? = raw?.trim()?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    private fun option(value: String, label: String) = "<option value=\"${esc(value)}\">${esc(label)}</option>\n"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun nonce() = UUID.randomUUID().toString().replace("-", "").take(10)
}
