/*
 * Compares version strings. After normalizing, it splits them on dots, dashes, underscores or
 * whitespace and compares segment by segment, numerically when both segments are numbers. Example:
 * "v1.0.10" vs "1.0.9" reaches 10 against 9 and returns a positive value.
 */
package vn.talnevan.store.util

/** So sánh chuỗi phiên bản dạng semver rút gọn (vd. 1.0.10, 2.0.0). */
object VersionNameComparator {
    private val SPLIT_REGEX = Regex("[.\\-_\\s]+")

    fun compare(a: String?, b: String?): Int {
        val an = normalize(a)
        val bn = normalize(b)
        if (an == bn) return 0
        val pa = an.split(SPLIT_REGEX).filter { it.isNotEmpty() }
        val pb = bn.split(SPLIT_REGEX).filter { it.isNotEmpty() }
        val max = maxOf(pa.size, pb.size)
        for (i in 0 until max) {
            // Missing segments count as "0", so "1.0" equals "1.0.0".
            val ta = pa.getOrElse(i) { "0" }
            val tb = pb.getOrElse(i) { "0" }
            val c = compareSegment(ta, tb)
            if (c != 0) return c
        }
        return 0
    }

    private fun normalize(raw: String?): String {
        // Null or blank input is treated as version "0".
        if (raw.isNullOrBlank()) return "0"
        return raw.trim()
            .removePrefix("v")
            .removePrefix("V")
            .trim()
            .ifEmpty { "0" }
    }

    private fun compareSegment(x: String, y: String): Int {
        val nx = x.toLongOrNull()
        val ny = y.toLongOrNull()
        // A numeric segment ranks above a text one, so "1.0.1" beats "1.0.beta". Two text segments
        // compare alphabetically, ignoring case.
        return when {
            nx != null && ny != null -> nx.compareTo(ny)
            nx != null -> 1
            ny != null -> -1
            else -> x.compareTo(y, ignoreCase = true)
        }
    }
}
