/*
 * Picks the package name the OBB files belong to, trying four sources in order. First a non-blank
 * manifest package, then the package read from the first APK's archive info, then one inferred
 * from an OBB file name in the extract tree, and last the store's own package. Each source returns
 * null to fall through to the next.
 */
package vn.talnevan.store.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.util.regex.Pattern

/**
 * Xác định package Android cho obb.
 */
object XapkPackageResolver {

    /** main.1.x.y.obb — nhóm 3 thường là package (có dấu chấm). */
    private val OBB_NAME_PATTERN = Pattern.compile(
        "^(main|patch)\\.(\\d+)\\.(.+)\\.obb$",
        Pattern.CASE_INSENSITIVE,
    )

    /**
     * Ưu tiên: manifest → APK đầu tiên → OBB nested → [storeDetailPackage].
     */
    fun resolve(
        context: Context,
        manifestPackage: String?,
        installApks: List<File>,
        extractRoot: File,
        storeDetailPackage: String,
    ): String {
        if (!manifestPackage.isNullOrBlank()) return manifestPackage.trim()
        // Only the first APK is examined, even if reading it yields nothing.
        installApks.firstOrNull()?.let { apk ->
            packageNameFromApk(context, apk)?.let { return it }
        }
        packageNameFromObbInTree(extractRoot)?.let { return it }
        return storeDetailPackage.trim()
    }

    fun packageNameFromApk(context: Context, apk: File): String? {
        if (!apk.isFile) return null
        return try {
            // API 33 and later use the PackageInfoFlags overload, and older versions the int-flags
            // form. An exception or a blank name gives null.
            @Suppress("DEPRECATION")
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageArchiveInfo(
                    apk.absolutePath,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            }
            pi?.packageName?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The greedy group takes everything up to the final ".obb". Example: "main.2.com.game.app.obb"
     * gives "com.game.app". "patch.1.game.obb" gives "game", which has no dot, so null.
     */
    fun inferPackageFromObbFileName(fileName: String): String? {
        val m = OBB_NAME_PATTERN.matcher(fileName)
        if (m.matches()) {
            return m.group(3)?.trim()?.takeIf { it.contains('.') }
        }
        return null
    }

    /**
     * The first inferable name in top-down walk order wins. Files whose names don't fit the
     * pattern are passed over.
     */
    private fun packageNameFromObbInTree(root: File): String? {
        if (!root.isDirectory) return null
        root.walkTopDown()
            .filter { it.isFile && it.extension.equals("obb", ignoreCase = true) }
            .forEach { f ->
                inferPackageFromObbFileName(f.name)?.let { return it }
            }
        return null
    }
}
