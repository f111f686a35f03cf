/*
 * Wraps the store's JSON HTTP API. Each public getter launches its work on a shared IO coroutine
 * scope and reports back through a LoadResult callback. The nested data classes mirror the JSON
 * shapes that Gson fills, and SerializedName maps snake_case keys to their properties.
 * fetchJsonWithType performs one blocking GET and parses the body into a reflected Type.
 * fetchAllAppsQuery builds on it to walk every page of the apps list.
 */
package vn.talnevan.store.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.model.StoreCategory
import vn.talnevan.store.network.HttpStatusException
import vn.talnevan.store.network.StoreHttp

object StoreApi {

    private const val TAG = "StoreApi"
    /**
     * Read from the system property once, when the object is first initialised, with a fallback to
     * the default URL; getBaseUrl returns this same value.
     */
    private val BASE_URL = System.getProperty("talnevan.store.api", "https://store-api.example/api/v1")
    /**
     * Because of the SupervisorJob, a failing child coroutine does not cancel its siblings or the
     * scope. Dispatchers.IO keeps the blocking HTTP calls off the main thread.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val apiKey: String
        get() = "YOUR_API_KEY"

    fun getBaseUrl(): String = BASE_URL

    fun getCategories(callback: (LoadResult<List<StoreCategory>>) -> Unit) {
        ioScope.launch { loadCategories(callback) }
    }

    fun searchApps(query: String, callback: (LoadResult<List<StoreApp>>) -> Unit) {
        // Input made only of whitespace, such as "   ", trims to empty and never reaches the
        // network.
        val q = query.trim()
        if (q.isEmpty()) {
            // With Main.immediate, a caller that is already on the main thread runs
            // loadEmptySearch at once, without a dispatch.
            ioScope.launch(Dispatchers.Main.immediate) {
                loadEmptySearch(callback)
            }
            return
        }
        ioScope.launch { loadSearchApps(q, callback) }
    }

    fun getAllApps(callback: (LoadResult<List<StoreApp>>) -> Unit) {
        ioScope.launch { GetAllAppsLoader(callback)() }
    }

    fun getAppsByCategory(categoryId: Long, callback: (LoadResult<List<StoreApp>>) -> Unit) {
        ioScope.launch { GetAppsByCategoryLoader(categoryId, callback)() }
    }

    /** Một trang danh mục. */
    fun getAppsByCategoryPage(categoryId: Long, page: Int, perPage: Int = BROWSE_CATEGORY_PAGE_SIZE, callback: (LoadResult<CategoryAppsPageResult>) -> Unit) {
        // Arguments are passed as perPage and then page, which is the reverse of this method's
        // parameter order.
        ioScope.launch { loadCategoryAppsPage(categoryId, perPage, page, callback) }
    }

    data class CategoryAppsPageResult(
        val apps: List<StoreApp>,
        val requestedPage: Int,
        val lastPage: Int,
    )

    /**
     * Default page size for getAppsByCategoryPage.
     */
    const val BROWSE_CATEGORY_PAGE_SIZE: Int = 15

    fun getFeaturedApps(callback: (LoadResult<List<StoreApp>>) -> Unit) {
        ioScope.launch { loadFeaturedApps(callback) }
    }

    data class StorePopupData(
        val id: Long = 0,
        val title: String? = null,
        val message: String? = null,
        @SerializedName("image_url") val imageUrl: String? = null,
        @SerializedName("promoted_app") val promotedApp: StorePopupPromotedApp? = null,
    )

    /** App gợi ý gắn kèm popup. */
    data class StorePopupPromotedApp(
        val id: Long,
        val slug: String? = null,
        val name: String,
        @SerializedName("package_name") val packageName: String,
        @SerializedName("icon_url") val iconUrl: String? = null,
        @SerializedName("cover_url") val coverUrl: String? = null,
    ) {
        /**
         * Uses the trimmed slug when it is non-blank, otherwise the numeric id. For example, slug
         * " maps " gives "maps", while slug "  " with id 42 gives "42".
         */
        fun lookupKey(): String {
            val s = slug?.trim()?.takeIf { it.isNotEmpty() }
            return s ?: id.toString()
        }
    }

    fun getPopups(whenUninstall: Boolean, callback: (LoadResult<List<StorePopupData>>) -> Unit) {
        ioScope.launch { loadPopups(whenUninstall, callback) }
    }

    fun getStoreConfig(callback: (LoadResult<StoreConfigData?>) -> Unit) {
        ioScope.launch { loadStoreConfig(callback) }
    }

    fun getAppDetail(appKey: String, callback: (LoadResult<AppDetail?>) -> Unit) {
        ioScope.launch { GetAppDetailLoader(appKey, callback)() }
    }

    data class AppDetail(
        val id: Long,
        val slug: String? = null,
        val package_name: String,
        val name: String,
        val description: String?,
        val icon: String?,
        val cover: String?,
        val developer: String?,
        val policy_url: String?,
        val category: CategoryRef?,
        val screenshots: List<String>?,
        val current_version: CurrentVersion?
    ) {
        data class CategoryRef(val id: Long, val name: String)
        data class CurrentVersion(
            val version_code: Long,
            val version_name: String,
            val package_type: String,
            val download_url: String,
            val size: Long?,
            val min_sdk: String? = null,
            val release_notes: String? = null
        )
    }

    /**
     * lastPage defaults to 1; fetchAllAppsQuery also clamps whatever the server sends to at least
     * 1.
     */
    data class PaginatedApps(
        val data: List<StoreApp>?,
        @SerializedName("last_page") val lastPage: Int = 1
    )

    /**
     * Common envelope for responses; the type of data is supplied at parse time through a
     * TypeToken.
     */
    data class ApiResponse<T>(
        val code: Int,
        val message: String?,
        val data: T
    )

    data class FeaturedItem(
        val id: Long,
        val slug: String? = null,
        val package_name: String,
        val name: String,
        val icon: String?,
        val cover: String? = null,
        val category: CategoryRef?,
        @SerializedName("version_code") val versionCode: Long?,
        @SerializedName("version_name") val versionName: String? = null,
        @SerializedName("package_type") val packageType: String?
    ) {
        data class CategoryRef(val id: Long, val name: String)

        /**
         * Fills StoreApp positionally, passing null for the fields a featured item lacks. The
         * category is rebuilt with an empty slug, and a missing package type becomes "apk".
         */
        fun toStoreApp(): StoreApp = StoreApp(
            id,
            slug,
            package_name,
            name,
            null,
            icon,
            cover,
            null,
            category?.let { StoreCategory(id = it.id, name = it.name, slug = "") },
            versionCode,
            versionName,
            packageType ?: "apk",
            null,
            null
        )
    }

    data class StoreConfigData(
        @SerializedName("splash_image_url") val splashImageUrl: String? = null,
        @SerializedName("splash_display_ms") val splashDisplayMs: Long? = null,
        val support: SupportConfigDto? = null,
    )

    data class SupportLocationDto(
        val kind: String? = null,
        val label: String? = null,
        val address: String? = null,
    )

    data class SupportConfigDto(
        val zalo: String? = null,
        val hotline: String? = null,
        @SerializedName("qr_image_url") val qrImageUrl: String? = null,
        @SerializedName("guide_qr_image_url") val guideQrImageUrl: String? = null,
        val intro: String? = null,
        val locations: List<SupportLocationDto>? = null,
    )

    /**
     * Requests /apps at 50 per page, starting from page 1. It stops when a page fails to parse, a
     * page comes back empty, or the page number passes the lastPage reported most recently. For
     * example, lastPage 3 means pages 1–3, so at most 150 apps. An HttpStatusException thrown by
     * fetchJsonWithType escapes, and the apps collected so far are lost.
     */
    internal fun fetchAllAppsQuery(queryWithoutPage: String): List<StoreApp> {
        /**
         * The anonymous subclass keeps the full generic type, which would otherwise be erased at
         * runtime.
         */
        val type = object : TypeToken<ApiResponse<PaginatedApps>>() {}.type
        val out = mutableListOf<StoreApp>()
        var page = 1
        var lastPage = 1
        /**
         * The page cap limits a single call to 200 requests, or 10,000 apps, whatever lastPage
         * says.
         */
        while (page <= lastPage && page <= 200) {
            // A non-empty query is followed by "&" so the paging parameters can be appended. An
            // empty query yields ".../apps?per_page=50&page=1".
            val base = if (queryWithoutPage.isEmpty()) "$BASE_URL/apps?" else "$BASE_URL/apps?$queryWithoutPage&"
            val url = base + "per_page=50&page=$page"
            @Suppress("UNCHECKED_CAST")
            val resp = fetchJsonWithType(url, type) as? ApiResponse<PaginatedApps>
            val paginated = resp?.data
            if (paginated == null) {
                Log.w(TAG, "fetchAllAppsQuery: không đọc được trang $page (giữ ${out.size} app đã có)")
                break
            }
            paginated.data?.let { out.addAll(it) }
            // lastPage is refreshed from every page; a value of 0 or less becomes 1, which ends
            // the loop after page 1.
            lastPage = paginated.lastPage.coerceAtLeast(1)
            // An empty page ends the loop even when lastPage promises more pages.
            if (paginated.data.isNullOrEmpty()) break
            page++
        }
        return out
    }

    /**
     * Blocking call, so it must run off the main thread, as every launch in this object does. A
     * non-2xx status is logged and then thrown as HttpStatusException. A missing body returns
     * null, and malformed JSON makes Gson throw.
     */
    internal fun fetchJsonWithType(urlString: String, type: Type): Any? {
        val requestBuilder = Request.Builder()
            .url(urlString)
        if (apiKey.isNotEmpty()) requestBuilder.header("X-Api-Key", apiKey)
        val request = requestBuilder.get().build()
        // use closes the response whether parsing succeeds or throws.
        return StoreHttp.jsonClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "HTTP ${response.code} for $urlString")
                throw HttpStatusException(response.code)
            }
            val body = response.body?.string() ?: return@use null
            gson.fromJson<Any>(body, type)
        }
    }

    internal fun logFailure(where: String, t: Throwable) {
        // Logs the exception's simple class name in the message and passes the throwable on so the
        // stack trace is kept.
        Log.e(TAG, "failed: $where (${t.javaClass.simpleName})", t)
    }

    /**
     * A single Gson instance is shared by all concurrent IO coroutines; Gson instances are
     * thread-safe.
     */
    private val gson = Gson()
}
