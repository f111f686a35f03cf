/*
 * Parsed manifest data: optional package name, split APK and OBB paths.
 */
package vn.talnevan.store.util

data class XapkManifestResult(
    val packageName: String?,
    val splitApkRelativePaths: List<String>,
    val expansionRelativePaths: List<String>,
)
