/*
 * Chooses which APK files from an extracted XAPK to install on the current device. filterForDevice
 * first builds an ordered list, either from manifest paths or from the discovered files with a
 * guessed base APK in front. filterOrderedListForDevice then keeps that base, one ABI split, one
 * density split, one language split and every split it cannot classify. Splits are classified only
 * by substrings and regexes on their file names, never by reading the APKs. The result lists the
 * base first and then keeps the input order.
 */
package vn.talnevan.store.util

import android.content.Context
import android.os.Build
import java.io.File
import java.util.Locale

/**
 * Picks one split APK per XAPK slot (ABI, density, or language) based on the current device.
 * All filenames are derived from the extracted XAPK contents (manifest + discovered `.apk` files).
 */
object SplitApkSelector {

    /**
     * Order matters because densityTokenFromName takes the first token found. For example,
     * "config.xxhdpi.apk" also contains "xhdpi" and "hdpi", and listing longer tokens first makes
     * it resolve to "xxhdpi".
     */
    private val DENSITY_TOKENS = listOf(
        "xxxhdpi",
        "xxhdpi",
        "xhdpi",
        "tvdpi",
        "hdpi",
        "mdpi",
        "ldpi",
        "anydpi",
        "nodpi",
    )

    /**
     * Nominal dpi per token, compared against the screen's densityDpi in pickDensitySplit.
     */
    private val TOKEN_TO_DPI = mapOf(
        "ldpi" to 120,
        "mdpi" to 160,
        "tvdpi" to 213,
        "hdpi" to 240,
        "xhdpi" to 320,
        "xxhdpi" to 480,
        "xxxhdpi" to 640,
        "anydpi" to 320,
        "nodpi" to 160,
    )

    /**
     * @param extractRoot root directory of the extracted XAPK
     * @param discoveredApks all `.apk` files found under extractRoot (used as fallback when the manifest lists none)
     * @param manifest parsed manifest, or null
     * @return filtered list to install, or null if there is nothing to install or no ABI split matches the device
     */
    fun filterForDevice(
        context: Context,
        extractRoot: File,
        discoveredApks: List<File>,
        manifest: XapkManifestResult?,
    ): List<File>? {
        val ordered = buildOrderedApkList(extractRoot, discoveredApks, manifest)
        // An empty ordered list means there is nothing to install, which the caller sees as null.
        if (ordered.isEmpty()) return null
        return filterOrderedListForDevice(context, ordered)
    }

    private fun buildOrderedApkList(
        extractRoot: File,
        discoveredApks: List<File>,
        manifest: XapkManifestResult?,
    ): List<File> {
        // A null manifest and an empty path list both lead to the discovered-file fallback.
        val paths = manifest?.splitApkRelativePaths.orEmpty()
        if (paths.isEmpty()) {
            if (discoveredApks.isEmpty()) return emptyList()
            val base = pickBaseApkForBundle(discoveredApks)
            // In compareBy, false sorts before true, so names starting with "split_" come first
            // and ties are broken by path.
            val rest = discoveredApks.filter { it != base }.sortedWith(
                compareBy({ !it.name.startsWith("split_", ignoreCase = true) }, { it.path }),
            )
            return listOf(base) + rest
        }
        val ordered = ArrayList<File>()
        val seen = LinkedHashSet<File>()
        for (rel in paths) {
            // Backslashes are turned into '/' so that manifest entries written with backslash
            // separators still resolve under extractRoot.
            val trimmed = rel.trim().replace('\\', '/')
            // Fall back to a discovered apk with the same file name when the listed path is missing
            val f = File(extractRoot, trimmed).takeIf { it.isFile }
                ?: discoveredApks.firstOrNull { it.name.equals(File(trimmed).name, ignoreCase = true) }
            // The seen set drops duplicates, such as the same path listed twice or two entries
            // falling back to the same discovered file, while keeping manifest order.
            if (f != null && seen.add(f)) ordered.add(f)
        }
        // This applies when the manifest lists paths but none of them resolve to a file.
        if (ordered.isEmpty() && discoveredApks.isNotEmpty()) {
            val base = pickBaseApkForBundle(discoveredApks)
            val rest = discoveredApks.filter { it != base }.sortedWith(
                compareBy({ !it.name.startsWith("split_", ignoreCase = true) }, { it.path }),
            )
            return listOf(base) + rest
        }
        return ordered
    }

    private fun filterOrderedListForDevice(context: Context, apks: List<File>): List<File>? {
        // Zero or one file is returned unchanged, so the ABI check that could yield null never
        // runs here.
        if (apks.size <= 1) return apks

        val base = pickBaseApkForBundle(apks)
        val rest = apks.filter { it != base }

        val abiSplits = rest.filter { abiFromSplitFileName(it.name) != null }
        val chosen = mutableSetOf<File>()
        chosen.add(base)

        if (abiSplits.isNotEmpty()) {
            // If ABI splits exist but none suits the device, the whole selection fails with null
            // rather than installing without native code.
            val picked = pickAbiSplit(abiSplits) ?: return null
            chosen.add(picked)
        }

        val densityCandidates = rest.filter { it !in chosen }
        val densitySplits = densityCandidates.filter { isDensitySplitName(it.name) }
        if (densitySplits.isNotEmpty()) {
            chosen.add(pickDensitySplit(context, densitySplits))
        }

        // Density splits are excluded here so that a density-named file can never also be taken as
        // the language split.
        val langCandidates = densityCandidates.filter { it !in chosen && it !in densitySplits }
        val langSplits = langCandidates.filter { langFromSplitFileName(it.name) != null }
        if (langSplits.isNotEmpty()) {
            chosen.add(pickLangSplit(langSplits))
        }

        // Unclassified splits are all kept, while slot splits that were not picked are dropped.
        for (f in rest) {
            if (f !in chosen && f !in abiSplits && f !in densitySplits && f !in langSplits) {
                chosen.add(f)
            }
        }

        // Files sort with the base first, then by index in the input list; path only breaks ties
        // for files missing from that list.
        return chosen.sortedWith(
            compareBy(
                { it != base },
                { apks.indexOf(it).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE },
                { it.path },
            ),
        )
    }

    /** base.apk, then master.apk, then the largest apk not named `split_*`. */
    private fun pickBaseApkForBundle(apks: List<File>): File {
        // Throws IllegalArgumentException on an empty list; every caller here checks for emptiness
        // first.
        require(apks.isNotEmpty())
        apks.firstOrNull { it.name.equals("base.apk", ignoreCase = true) }?.let { return it }
        apks.firstOrNull { it.name.equals("master.apk", ignoreCase = true) }?.let { return it }
        val candidates = apks.filter { !it.name.startsWith("split_", ignoreCase = true) }
        // If every name starts with "split_", the whole list is searched instead.
        val pool = candidates.ifEmpty { apks }
        if (pool.size == 1) return pool.first()
        // length() gives 0 for a missing file, so such files lose to any real one.
        return pool.maxByOrNull { it.length() } ?: apks.first()
    }

    /**
     * Checks are ordered so that "arm64" is matched before "armeabi" and "x86_64" before "x86".
     * Underscore forms map to hyphen forms, so "split_config.arm64_v8a.apk" gives "arm64-v8a",
     * matching Build.SUPPORTED_ABIS.
     */
    private fun abiFromSplitFileName(name: String): String? {
        val n = name.lowercase()
        return when {
            n.contains("arm64-v8a") || n.contains("arm64_v8a") -> "arm64-v8a"
            n.contains("armeabi-v7a") || n.contains("armeabi_v7a") -> "armeabi-v7a"
            n.contains("riscv64") || n.contains("riscv_64") -> "riscv64"
            n.contains("x86_64") -> "x86_64"
            n.contains("x86") && !n.contains("x86_64") -> "x86"
            n.contains("mips64") -> "mips64"
            n.contains("mips") && !n.contains("mips64") -> "mips"
            n.contains("armeabi") && !n.contains("v7a") && !n.contains("arm64") -> "armeabi"
            else -> null
        }
    }

    private fun pickAbiSplit(abiSplits: List<File>): File? {
        // SUPPORTED_ABIS is ordered by device preference. For example, [arm64-v8a, armeabi-v7a,
        // armeabi] with splits for armeabi-v7a and x86 picks armeabi-v7a.
        val supported = Build.SUPPORTED_ABIS
        for (abi in supported) {
            abiSplits.firstOrNull { abiFromSplitFileName(it.name) == abi }?.let { return it }
        }
        // ARM devices can still run a plain armeabi split
        if (supported.firstOrNull { it == "arm64-v8a" || it == "armeabi-v7a" } == null) {
            // This happens on a non-ARM device with no matching split.
            return null
        }
        return abiSplits.firstOrNull { abiFromSplitFileName(it.name) == "armeabi" }
    }

    private fun isDensitySplitName(name: String): Boolean {
        val n = name.lowercase()
        // A name must contain "config" and some density token to count as a density split.
        if (!n.contains("config") && !n.contains("split_config")) return false
        return DENSITY_TOKENS.any { n.contains(it) }
    }

    private fun densityTokenFromName(name: String): String {
        val n = name.lowercase()
        return DENSITY_TOKENS.firstOrNull { n.contains(it) } ?: "mdpi"
    }

    private fun pickDensitySplit(context: Context, densitySplits: List<File>): File {
        if (densitySplits.size == 1) return densitySplits.first()
        // Example: at 420 dpi, xxhdpi is 60 away and xhdpi is 100 away, so xxhdpi wins. On a tie,
        // the earlier file in the list wins.
        val dpi = context.resources.displayMetrics.densityDpi.coerceAtLeast(1)
        return densitySplits.minByOrNull { f ->
            val tok = densityTokenFromName(f.name)
            val want = TOKEN_TO_DPI[tok] ?: 160
            kotlin.math.abs(want - dpi)
        } ?: densitySplits.first()
    }

    /**
     * Only two-letter language codes match, with an optional region suffix. After lowercasing,
     * "config.pt-rbr.apk" yields "pt".
     */
    private val LANG_PATTERNS = listOf(
        Regex("^config\\.([a-z]{2})(?:-r[a-zA-Z]{2,3})?\\.apk$"),
        Regex("^split_config\\.([a-z]{2})(?:-r[a-zA-Z]{2,3})?\\.apk$"),
    )

    private fun langFromSplitFileName(name: String): String? {
        val n = name.substringAfterLast('/').lowercase()
        if (abiFromSplitFileName(n) != null) return null
        if (isDensitySplitName(n)) return null
        if (n.contains("arm64") || n.contains("armeabi") || n.contains("x86")) return null
        for (re in LANG_PATTERNS) {
            val m = re.matchEntire(n) ?: continue
            val code = m.groupValues.getOrNull(1) ?: continue
            return code
        }
        return null
    }

    private fun pickLangSplit(langSplits: List<File>): File {
        // The system language is tried first, then "en", then whatever split comes first.
        val sys = Locale.getDefault().language.lowercase()
        langSplits.firstOrNull { langFromSplitFileName(it.name) == sys }?.let { return it }
        langSplits.firstOrNull { langFromSplitFileName(it.name) == "en" }?.let { return it }
        return langSplits.first()
    }
}
