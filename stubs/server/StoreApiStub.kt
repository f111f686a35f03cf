/*
 * Stand-in for the store's CMS API under StoreApi's base URL (`/api/v1`): categories, featured
 * apps, app lists filtered by category, searched by name and paged, app detail by slug or id,
 * launch and uninstall popups, and the store config, in the API's `{code, message, data}`
 * envelope. Answers from data/catalog.json, data/popups.json and data/config.json.
 */
package stubserver

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.Locale

internal class StoreApiStub(dataDir: File, private val base: String, private val files: File) {

    private class Category(val id: Long, val name: String, val slug: String)

    private class App(
        val id: Long,
        val slug: String,
        val package_name: String,
        val name: String,
        val description: String?,
        val icon: String?,
        val cover: String?,
        val developer: String?,
        val category_id: Long,
        val version_code: Long,
        val version_name: String,
        val package_type: String,
        val download_url: String,
        val size: Long?,
        val min_sdk: Int?,
        val release_notes: String?,
        val policy_url: String?,
        val screenshots: List<String>?,
        val featured: Boolean,
    )

    private class Catalog(val categories: List<Category>, val apps: List<App>)

    private class Popup(
        val id: Long,
        val `when`: String?,
        val title: String?,
        val message: String?,
        val image_url: String?,
        val promoted_app_id: Long?,
    )

    private val catalog = gson.fromJson(readData(dataDir, "catalog.json", base), Catalog::class.java)
    private val popups = gson.fromJson(readData(dataDir, "popups.json", base), Array<Popup>::class.java).toList()
    private val config = JsonParser.parseString(readData(dataDir, "config.json", base))

    fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") return fail(ex, 405, "Method not allowed")
        val path = ex.requestURI.rawPath.removePrefix("/api/v1").trimEnd('/')
        val query = parseForm(ex.requestURI.rawQuery)
        when {
            path == "/categories" -> ok(ex, catalog.categories)
            path == "/apps/featured" -> ok(ex, catalog.apps.filter { it.featured }.map { card(it) })
            path == "/apps" -> ok(ex, page(query))
            path.startsWith("/apps/") -> {
                val key = URLDecoder.decode(path.removePrefix("/apps/"), "UTF-8")
                val app = catalog.apps.firstOrNull { it.slug == key || it.id.toString() == key }
                    ?: return fail(ex, 404, "Không tìm thấy ứng dụng")
                ok(ex, detail(app))
            }
            path == "/popup" -> {
                val wanted = query["when"] ?: "launch"
                ok(ex, popups.filter { (it.`when` ?: "launch") == wanted }.map { popup(it) })
            }
            path == "/config" -> ok(ex, config)
            else -> fail(ex, 404, "Not found")
        }
    }

    /** `category_id` and `q` (in names, any case) filter; `per_page` and `page` slice. */
    private fun page(query: Map<String, String>): Map<String, Any> {
        val categoryId = query["category_id"]
        val q = query["q"].orEmpty().trim().lowercase(Locale.ROOT)
        val hits = catalog.apps.filter {
            (categoryId == null || it.category_id.toString() == categoryId) &&
                it.name.lowercase(Locale.ROOT).contains(q)
        }
        val perPage = (query["per_page"]?.toIntOrNull() ?: 15).coerceIn(1, 100)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val lastPage = maxOf(1, (hits.size + perPage - 1) / perPage)
        return linkedMapOf(
            "data" to hits.drop((page - 1) * perPage).take(perPage).map { card(it) },
            "last_page" to lastPage,
        )
    }

    private fun card(app: App): MutableMap<String, Any?> {
        val category = catalog.categories.firstOrNull { it.id == app.category_id }
        return linkedMapOf(
            "id" to app.id,
            "slug" to app.slug,
            "package_name" to app.package_name,
            "name" to app.name,
            "description" to app.description,
            "icon" to app.icon,
            "cover" to app.cover,
            "developer" to app.developer,
            "category" to category,
            "version_code" to app.version_code,
            "version_name" to app.version_name,
            "package_type" to app.package_type,
            "download_url" to app.download_url,
            "size" to size(app),
        )
    }

    private fun detail(app: App): Map<String, Any?> = card(app).apply {
        put("policy_url", app.policy_url)
        put("screenshots", app.screenshots.orEmpty())
        put(
            "current_version",
            linkedMapOf(
                "version_code" to app.version_code,
                "version_name" to app.version_name,
                "package_type" to app.package_type,
                "download_url" to app.download_url,
                "size" to size(app),
                "min_sdk" to app.min_sdk?.toString(),
                "release_notes" to app.release_notes,
            ),
        )
    }

    /** The served file's length when the package is one of ours, else the catalogue's figure. */
    private fun size(app: App): Long? {
        val local = File(files, app.download_url.removePrefix("$base/files/"))
        return if (app.download_url.startsWith("$base/files/") && local.isFile) local.length() else app.size
    }

    private fun popup(p: Popup): Map<String, Any?> {
        val app = catalog.apps.firstOrNull { it.id == p.promoted_app_id }
        return linkedMapOf(
            "id" to p.id,
            "title" to p.title,
            "message" to p.message,
            "image_url" to p.image_url,
            "promoted_app" to app?.let {
                linkedMapOf(
                    "id" to it.id,
                    "slug" to it.slug,
                    "name" to it.name,
                    "package_name" to it.package_name,
                    "icon_url" to it.icon,
                    "cover_url" to it.cover,
                )
            },
        )
    }

    private fun ok(ex: HttpExchange, data: Any?) = ex.replyJson(200, linkedMapOf("code" to 0, "message" to "OK", "data" to data))

    private fun fail(ex: HttpExchange, status: Int, message: String) =
        ex.replyJson(status, linkedMapOf("code" to status, "message" to message, "data" to null))
}
