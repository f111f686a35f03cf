/*
 * Picks a file extension for a downloaded version package, either from the API type hint plus the
 * download URL or from a Content-Disposition header. The header path tries a filename* value, then
 * a quoted filename, then an unquoted one. It keeps the last path segment and returns null unless
 * the extension is in the allowed set.
 */
package vn.talnevan.store.util

import android.net.Uri
import java.util.Locale

/**
 * Derive the on-disk extension for a version package download.
 */
object PackageDownloadNaming {

    /**
     * Compared against the lowercased text after the last dot, without the leading dot.
     */
    private val VALID_EXTENSIONS = setOf("apk", "xapk", "zip", "apks")

    /**
     * Infer .apks / .apk / .zip from the API package_type hint first, then the download URL.
     */
    fun fileExtensionFromVersion(packageType: String?, downloadUrl: String): String {
        // A null or blank hint becomes apk, so it and every hint other than xapk go to the
        // URL-only branch; for example " XAPK " trims and lowercases to xapk.
        val hint = packageType?.trim()?.lowercase(Locale.ROOT).orEmpty().ifEmpty { "apk" }
        val lower = downloadUrl.lowercase(Locale.ROOT)
        return if (hint == "xapk") {
            when {
                lower.contains(".zip") -> ".zip"
                // With an xapk hint, .apks is chosen only when the URL contains .apks but neither
                // .zip nor .xapk; for example .../pkg.bin yields .xapk.
                lower.contains(".xapk") || !lower.contains(".apks") -> ".xapk"
                else -> ".apks"
            }
        } else {
            when {
                lower.contains(".apks") -> ".apks"
                lower.contains(".xapk") -> ".xapk"
                lower.contains(".zip") -> ".zip"
                else -> ".apk"
            }
        }
    }

    /**
     * Parse `filename` / `filename*` from Content-Disposition and return `.ext` or null.
     */
    fun fileExtensionFromContentDisposition(contentDisposition: String?): String? {
        val fileName = parseFilenameFromContentDisposition(contentDisposition) ?: return null
        val raw = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // A name without a dot gives an empty string here, which is not in the set, so the result
        // is null.
        if (raw !in VALID_EXTENSIONS) return null
        return ".$raw"
    }

    private fun parseFilenameFromContentDisposition(cd: String?): String? {
        if (cd.isNullOrBlank()) return null
        FILENAME_STAR_REGEX.find(cd)?.let { m ->
            val raw = m.groupValues[1].trim()
            // For UTF-8''my%20app.apks, the text after the two quotes, my%20app.apks, is
            // percent-decoded to my app.apks.
            val idx = raw.indexOf("''")
            val enc = if (idx >= 0) raw.substring(idx + 2) else raw.removePrefix("UTF-8''").trim()
            val decoded = try {
                Uri.decode(enc.trim())
            } catch (_: Exception) {
                enc.trim()
            }
            // Only the part after the last slash is kept, and an empty result counts as no
            // filename.
            return decoded.substringAfterLast('/').takeIf { it.isNotEmpty() }
        }
        FILENAME_REGEX.find(cd)?.let { m ->
            return m.groupValues[1].trim().substringAfterLast('/')
        }
        FILENAME_LOOSE_REGEX.find(cd)?.let { m ->
            return m.groupValues[1].trim().substringAfterLast('/')
        }
        return null
    }

    private val FILENAME_STAR_REGEX = Regex(
        """filename\*\s*=\s*([^;]+)""",
        RegexOption.IGNORE_CASE,
    )
    private val FILENAME_REGEX = Regex(
        """filename\s*=\s*"([^"]+)"""",
        RegexOption.IGNORE_CASE,
    )
    private val FILENAME_LOOSE_REGEX = Regex(
        """filename\s*=\s*([^;]+)""",
        RegexOption.IGNORE_CASE,
    )
}
