/*
 * Caches warranty lookup results per typed query in private SharedPreferences, each stored as a
 * Gson-encoded JSON envelope tagged "html" or "rest". Every query-based entry point trims the
 * query first and ignores it if it is empty. The key is a hash of the trimmed text, so queries
 * that differ only in surrounding whitespace share one entry. get decodes the envelope into a
 * CachedDisplay variant, the put methods overwrite, and clear and clearAll remove entries.
 */
package vn.talnevan.store.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import vn.talnevan.store.api.WarrantyApi

/**
 * Cache kết quả tra cứu theo chuỗi đã gõ — encode JSON qua Gson (SharedPreferences).
 * Hỗ trợ HTML hoặc REST JSON ([WarrantyApi.WarrantyRecord]).
 */
object WarrantyResultCache {
    private const val PREF = "warranty_result_cache"
    private const val KEY_PREFIX = "q_"

    private val gson = Gson()

    /**
     * kind decides which of html or record get reads; the other field is left null when writing.
     */
    private data class StoredPayload(
        @SerializedName("kind") val kind: String,
        @SerializedName("html") val html: String? = null,
        @SerializedName("record") val record: WarrantyApi.WarrantyRecord? = null,
    )

    sealed class CachedDisplay {
        data class AsHtml(val html: String) : CachedDisplay()

        data class AsRecord(val record: WarrantyApi.WarrantyRecord) : CachedDisplay()
    }

    private fun prefsKey(query: String): String {
        // SHA-256 gives a 64-character hex key plus the prefix, however long the query is.
        val digest = MessageDigest.getInstance("SHA-256").digest(query.trim().toByteArray(StandardCharsets.UTF_8))
        return KEY_PREFIX + digest.joinToString("") { "%02x".format(it) }
    }

    fun get(context: Context, query: String): CachedDisplay? {
        val q = query.trim()
        if (q.isEmpty()) return null
        val json = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(prefsKey(q), null) ?: return null
        // Malformed JSON becomes a cache miss instead of an exception.
        val payload = runCatching { gson.fromJson(json, StoredPayload::class.java) }.getOrNull() ?: return null
        // An unknown kind, blank html or a record with no fields is also reported as a miss.
        return when (payload.kind) {
            "html" -> payload.html?.takeIf { it.isNotBlank() }?.let { CachedDisplay.AsHtml(it) }
            "rest" -> payload.record?.takeIf { it.hasAnyField() }?.let { CachedDisplay.AsRecord(it) }
            else -> null
        }
    }

    fun putHtml(context: Context, query: String, html: String) {
        val q = query.trim()
        if (q.isEmpty() || html.isBlank()) return
        val json = gson.toJson(StoredPayload(kind = "html", html = html))
        // apply persists asynchronously, and a later put for the same query replaces this entry.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(prefsKey(q), json).apply()
    }

    fun putRecord(context: Context, query: String, record: WarrantyApi.WarrantyRecord) {
        val q = query.trim()
        if (q.isEmpty() || !record.hasAnyField()) return
        val json = gson.toJson(StoredPayload(kind = "rest", record = record))
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(prefsKey(q), json).apply()
    }

    fun clear(context: Context, query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(prefsKey(q)).apply()
    }

    fun clearAll(context: Context) {
        // This drops every stored query, not only those written through this object's keys.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
