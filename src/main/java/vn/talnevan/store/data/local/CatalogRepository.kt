/*
 * Stores featured apps, the category list and each category's first app page as Gson JSON in the
 * Room cache, one row per key. Saves overwrite the row under that key with the current time, and
 * reads parse it back, turning a missing row or a failed parse into null.
 */
package vn.talnevan.store.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.model.StoreCategory

/**
 * Caches catalog responses as JSON. Reads return null when nothing is cached or the
 * stored payload can't be parsed.
 */
class CatalogRepository(context: Context) {

    /**
     * Uses the process-wide database instance, so every repository reads and writes the same
     * table.
     */
    private val dao = CatalogDatabase.getInstance(context).catalogDao()
    private val gson = Gson()

    suspend fun getFeatured(): List<StoreApp>? {
        val row = dao.getRow(KEY_FEATURED) ?: return null
        // Any exception from parsing, such as malformed JSON or JSON of a different shape, is
        // swallowed and returned as null, the same as an empty cache.
        return runCatching {
            // The anonymous TypeToken subclass keeps the List<StoreApp> element type that erasure
            // would drop, so Gson builds StoreApp objects rather than maps.
            gson.fromJson<List<StoreApp>>(
                row.json,
                object : TypeToken<List<StoreApp>>() {}.type
            )
        }.getOrNull()
    }

    suspend fun saveFeatured(list: List<StoreApp>) {
        dao.put(
            CatalogCacheRow(
                key = KEY_FEATURED,
                json = gson.toJson(list),
                updatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    suspend fun getCategories(): List<StoreCategory>? {
        val row = dao.getRow(KEY_CATEGORIES) ?: return null
        return runCatching {
            gson.fromJson<List<StoreCategory>>(
                row.json,
                object : TypeToken<List<StoreCategory>>() {}.type
            )
        }.getOrNull()
    }

    suspend fun saveCategories(list: List<StoreCategory>) {
        dao.put(
            CatalogCacheRow(
                key = KEY_CATEGORIES,
                json = gson.toJson(list),
                updatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    suspend fun getCategoryPage1(categoryId: Long): StoreApi.CategoryAppsPageResult? {
        val row = dao.getRow(keyCategoryPage1(categoryId)) ?: return null
        return runCatching {
            // A plain class literal is enough here because the result type is not generic, unlike
            // the list reads.
            gson.fromJson(row.json, StoreApi.CategoryAppsPageResult::class.java)
        }.getOrNull()
    }

    suspend fun saveCategoryPage1(categoryId: Long, result: StoreApi.CategoryAppsPageResult) {
        dao.put(
            CatalogCacheRow(
                key = keyCategoryPage1(categoryId),
                json = gson.toJson(result),
                updatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    companion object {
        const val KEY_FEATURED = "featured"
        const val KEY_CATEGORIES = "categories"
        /**
         * For category 42 this gives "cat_42_p1", so each category gets its own row and only page
         * one is cached.
         */
        fun keyCategoryPage1(categoryId: Long) = "cat_${categoryId}_p1"
    }
}
