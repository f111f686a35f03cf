/*
 * Looks up a warranty record by serial and/or phone over HTTP and hands the outcome to a callback
 * on the main thread. lookup trims the inputs and resolves the base URL from a system property. On
 * an IO coroutine it builds the URL with buildUrl, runs a blocking OkHttp call and turns the body
 * into a WarrantyEnvelope through parseEnvelope. Empty inputs, non-zero codes, unusable bodies and
 * records with no filled field all end as Ok(null), while thrown errors end as Err.
 */
package vn.talnevan.store.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import vn.talnevan.store.network.HttpStatusException
import vn.talnevan.store.network.StoreHttp
import vn.talnevan.store.network.isLikelyNetworkFailure

/**
 * Tra cứu bảo hành: GET tới địa chỉ tra cứu với query `serial` và/hoặc `phone`.
 * Trả về JSON: `{ "code": 0, "message": "...", "data": { ... } }` (hoặc `data: null` nếu chưa có bảo hành tương ứng).
 */
object WarrantyApi {
    private const val TAG = "WarrantyApi"

    /**
     * With a SupervisorJob, one failed lookup coroutine does not cancel lookups started alongside
     * it.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Một dòng bảo hành trả về sau tra cứu. */
    data class WarrantyRecord(
        @SerializedName("product_name") val productName: String? = null,
        @SerializedName("activated_at") val activatedAt: String? = null,
        @SerializedName("warranty_end") val warrantyEnd: String? = null,
        @SerializedName("warranty_until") val warrantyUntil: String? = null,
        val serial: String? = null,
        val model: String? = null,
        val note: String? = null,
    ) {
        // Blank strings count as absent, so a record whose fields are all "" or null returns false
        // and is reported as no result.
        fun hasAnyField(): Boolean =
            listOf(productName, activatedAt, warrantyEnd, warrantyUntil, serial, model, note)
                .any { !it.isNullOrBlank() }
    }

    private val gson = Gson()

    internal data class WarrantyEnvelope(
        val code: Int? = null,
        val message: String? = null,
        val data: WarrantyRecord? = null,
    )

    /**
     * @param serial được trim trước khi dùng; có thể rỗng nếu chỉ tra SĐT.
     * @param phone được trim trước khi dùng; có thể rỗng nếu chỉ tra serial.
     */
    fun lookup(
        serial: String = "",
        phone: String = "",
        callback: (LoadResult<WarrantyRecord?>) -> Unit,
    ) {
        val s = serial.trim()
        val p = phone.trim()
        if (s.isEmpty() && p.isEmpty()) {
            // With both inputs blank, no request is sent and the callback still runs on the main
            // thread with Ok(null).
            ioScope.launch(Dispatchers.Main.immediate) { callback(LoadResult.Ok(null)) }
            return
        }

        // The system property overrides the default base URL and is trimmed, so a whitespace-only
        // value is caught by the empty check below.
        val rawBase = System.getProperty("talnevan.warranty.api", "https://warranty.store.example/api/v1/warranty").trim()
        if (rawBase.isEmpty()) {
            ioScope.launch(Dispatchers.Main.immediate) {
                callback(LoadResult.Err(IllegalStateException("WARRANTY_API_BASE_URL empty"), false))
            }
            return
        }

        ioScope.launch {
            val result = runCatching {
                val url = buildUrl(rawBase, s, p) ?: throw IllegalArgumentException("bad warranty url")
                val b = Request.Builder().url(url)
                val apiKey = ""
                if (apiKey.isNotEmpty()) {
                    b.header("X-Api-Key", apiKey)
                }
                val req = b.get().build()
                StoreHttp.jsonClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw HttpStatusException(resp.code)
                    }
                    // A missing body becomes "", which parseEnvelope maps to an empty envelope and
                    // so to Ok(null).
                    val body = resp.body?.string().orEmpty()
                    val envelope = parseEnvelope(body)
                    val data = envelope.data
                    when {
                        // A null code counts as success. Any other non-zero code, for example 3,
                        // yields Ok(null) even when data is present, not an error.
                        envelope.code != null && envelope.code != 0 -> LoadResult.Ok(null)
                        data == null || !data.hasAnyField() -> LoadResult.Ok(null)
                        else -> LoadResult.Ok(data)
                    }
                }
            }.getOrElse { e ->
                Log.e(TAG, "lookup failed", e)
                // Every exception is turned into Err here, including an HTTP error status, a bad
                // URL, or a Gson type mismatch raised in parseEnvelope. The flag is whatever
                // isLikelyNetworkFailure reports for it.
                LoadResult.Err(e, isLikelyNetworkFailure(e))
            }
            withContext(Dispatchers.Main) { callback(result) }
        }
    }

    internal fun buildUrl(baseRaw: String, serial: String, phone: String): String? {
        // This returns null for anything OkHttp cannot parse as an http or https URL, and lookup
        // turns that into an IllegalArgumentException.
        val base = baseRaw.trim().toHttpUrlOrNull() ?: return null
        val b = base.newBuilder()
        if (serial.isNotEmpty()) {
            // setQueryParameter replaces any serial already in the base URL rather than adding a
            // second one, and OkHttp encodes the value.
            b.setQueryParameter("serial", serial)
        }
        if (phone.isNotEmpty()) {
            b.setQueryParameter("phone", phone)
        }
        return b.build().toString()
    }

    /**
     * API có thể trả JSON sai shape hoặc một chuỗi thay vì object.
     * Chỉ parse khi root là object hợp lệ.
     */
    internal fun parseEnvelope(body: String): WarrantyEnvelope {
        val t = body.trim()
        // An empty, non-JSON or non-object body gives an envelope with all fields null, which
        // lookup reports as Ok(null) instead of failing.
        if (t.isEmpty()) return WarrantyEnvelope()
        val root = try {
            JsonParser.parseString(t)
        } catch (_: JsonSyntaxException) {
            Log.w(TAG, "warranty response not JSON (prefix=${t.take(96)})")
            return WarrantyEnvelope()
        }
        if (!root.isJsonObject) {
            when {
                root.isJsonPrimitive && root.asJsonPrimitive.isString ->
                    Log.w(TAG, "warranty API returned JSON string: ${root.asString.take(200)}")
                else ->
                    Log.w(TAG, "warranty API root is not object: ${root.javaClass.simpleName}")
            }
            return WarrantyEnvelope()
        }
        // The root is already known to be an object here, but a field of the wrong type can still
        // make Gson throw.
        return gson.fromJson(root, WarrantyEnvelope::class.java)
    }
}
