/*
 * Turns the manifest.json at the root of an extracted XAPK bundle into a package name plus
 * de-duplicated lists of split APK and OBB relative paths. parse reads the file as UTF-8, requires
 * a JSON object, then checks a fixed set of alternative keys for each item, merging every match in
 * key order instead of stopping at the first. stringOrNull and arrayOrNull return null for absent,
 * JSON-null or wrongly typed values, so one odd key does not stop the walk. Any exception during
 * reading or parsing makes the whole result null.
 */
package vn.talnevan.store.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Reads [manifest.json] from an extracted XAPK bundle.
 */
object XapkManifestParser {

    private const val MANIFEST_NAME = "manifest.json"

    /** Keys that may hold a JSON array of split APK relative paths. */
    private val SPLIT_APK_ARRAY_KEYS = listOf(
        "split_apks",
        "split_apks_list",
        "apks",
        "apk_list",
        "apk_files",
        "split_apk_list",
        "splits",
        "install_apks",
    )

    /**
     * Returns null when the manifest is absent, zero-length or not a JSON object. Otherwise it
     * returns a result even if the package is null and both lists are empty.
     */
    fun parse(extractRoot: File): XapkManifestResult? {
        val manifestFile = File(extractRoot, MANIFEST_NAME)
        if (!manifestFile.isFile || manifestFile.length() == 0L) return null
        return try {
            val root: JsonElement = JsonParser().parse(manifestFile.readText(Charsets.UTF_8))
            if (!root.isJsonObject) return null
            val o = root.asJsonObject
            // Takes the first non-blank string of the four keys. For example, "package_name": "  "
            // trims to empty, gives null, and falls through to "package".
            val pkg = stringOrNull(o, "package_name")
                ?: stringOrNull(o, "package")
                ?: stringOrNull(o, "bundle_id")
                ?: stringOrNull(o, "name_id")

            val splits = mutableListOf<String>()
            // Every key is read. A path listed under both "split_apks" and "apks" is added twice
            // here and collapses to one entry at the distinct step.
            for (key in SPLIT_APK_ARRAY_KEYS) {
                arrayOrNull(o, key)?.let { collectSplitPaths(it, splits) }
            }
            // Only primitive entries are used here, with no extension filter and no trimming.
            arrayOrNull(o, "install_files")?.forEachString { splits.add(it) }
            // Entries under "files" count as splits only when they name an .apk file.
            collectSplitsFromFilesArray(arrayOrNull(o, "files"), splits)

            val obbPaths = mutableListOf<String>()
            stringOrNull(o, "obb_main")?.let { obbPaths.add(it) }
            stringOrNull(o, "obb_patch")?.let { obbPaths.add(it) }
            stringOrNull(o, "main_expansion")?.let { obbPaths.add(it) }
            stringOrNull(o, "patch_expansion")?.let { obbPaths.add(it) }
            arrayOrNull(o, "expansions")?.let { collectExpansionPaths(it, obbPaths) }
            arrayOrNull(o, "expansion_paths")?.let { collectExpansionPaths(it, obbPaths) }
            arrayOrNull(o, "obb")?.let { collectExpansionPaths(it, obbPaths) }
            arrayOrNull(o, "obb_files")?.let { collectExpansionPaths(it, obbPaths) }

            // distinct keeps the first occurrence, so order follows the key order used above.
            XapkManifestResult(
                packageName = pkg,
                splitApkRelativePaths = splits.distinct(),
                expansionRelativePaths = obbPaths.distinct(),
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun arrayOrNull(o: JsonObject, key: String): JsonArray? {
        if (!o.has(key) || o.get(key).isJsonNull) return null
        val el = o.get(key)
        return if (el.isJsonArray) el.asJsonArray else null
    }

    /**
     * An object entry can add up to three paths, because file, path and name are all taken.
     * Primitives are added untrimmed, so a number 3 becomes "3".
     */
    private fun collectSplitPaths(arr: JsonArray, out: MutableList<String>) {
        for (i in 0 until arr.size()) {
            val el = arr[i]
            when {
                el.isJsonPrimitive -> out.add(el.asString)
                el.isJsonObject -> {
                    val jo = el.asJsonObject
                    stringOrNull(jo, "file")?.let { out.add(it) }
                    stringOrNull(jo, "path")?.let { out.add(it) }
                    stringOrNull(jo, "name")?.let { out.add(it) }
                }
            }
        }
    }

    private fun JsonArray.forEachString(block: (String) -> Unit) {
        for (i in 0 until size()) {
            if (get(i).isJsonPrimitive) block(get(i).asString)
        }
    }

    private fun collectExpansionPaths(arr: JsonArray, out: MutableList<String>) {
        for (i in 0 until arr.size()) {
            val el = arr[i]
            when {
                el.isJsonObject -> {
                    val o = el.asJsonObject
                    stringOrNull(o, "file")?.let { out.add(it) }
                    stringOrNull(o, "path")?.let { out.add(it) }
                    // Here "name" counts only if it ends in .obb, ignoring case. "file" and "path"
                    // are added unconditionally.
                    stringOrNull(o, "name")?.let { n -> if (n.endsWith(".obb", true)) out.add(n) }
                }
                el.isJsonPrimitive -> out.add(el.asString)
            }
        }
    }

    /**
     * Unlike collectSplitPaths, an object adds at most one entry: the first non-blank of file,
     * path or name. Because the check is done on the lowercased name, "BASE.APK" is accepted.
     */
    private fun collectSplitsFromFilesArray(arr: JsonArray?, splits: MutableList<String>) {
        if (arr == null) return
        for (i in 0 until arr.size()) {
            val el = arr[i]
            when {
                el.isJsonObject -> {
                    val jo = el.asJsonObject
                    val name = stringOrNull(jo, "file")
                        ?: stringOrNull(jo, "path")
                        ?: stringOrNull(jo, "name")
                    if (name != null && name.isNotEmpty() && name.lowercase().endsWith(".apk")) {
                        splits.add(name)
                    }
                }
                el.isJsonPrimitive -> {
                    val s = el.asString
                    if (s.lowercase().endsWith(".apk")) splits.add(s)
                }
            }
        }
    }

    /**
     * Trims the value and treats an all-blank string as absent. Objects and arrays also give null.
     */
    private fun stringOrNull(o: JsonObject, key: String): String? {
        if (!o.has(key) || o.get(key).isJsonNull) return null
        val el = o.get(key)
        if (!el.isJsonPrimitive) return null
        return el.asString.trim().takeIf { it.isNotEmpty() }
    }
}
