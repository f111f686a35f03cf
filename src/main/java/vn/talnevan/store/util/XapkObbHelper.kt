/*
 * Copies OBB expansion files from an extracted XAPK tree into shared storage under
 * Android/obb/<package> and reports how many were copied against how many .obb files the tree
 * holds. tryCopyObbFromExtract works in three passes. First it copies any Android/obb/<pkg>/
 * layout found inside the archive. Then it copies the paths the manifest lists. Last, it sweeps
 * every remaining .obb file. A set of canonical files and isUnderZipAndroidObbPackageDir keep one
 * file from being copied twice. Each target directory must pass isInsideDir against the obb base.
 * Each copy goes through copyOne, which counts one per success.
 */
package vn.talnevan.store.util

import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File

/** Logcat / lọc: `adb logcat -s XapkObbHelper` hoặc tag `XapkObbHelper` trong Logcat của Android Studio. */
private const val TAG = "XapkObbHelper"

object XapkObbHelper {

    /**
     * Counts regular files with an obb extension in any case and at any depth, including those
     * under Android/obb/<pkg>/. A missing or non-directory root gives 0. This total is the "in
     * archive" figure that copy results are compared against.
     */
    fun countObbFilesInExtract(extractRoot: File): Int {
        if (!extractRoot.isDirectory) return 0
        return extractRoot.walkTopDown().count { f ->
            f.isFile && f.extension.equals("obb", ignoreCase = true)
        }
    }

    /**
     * @param manifestExpansionPaths đường dẫn tương đối (vd. [com.pkg]/[main].1.[com.pkg].obb) từ manifest.
     * @param packageName package dùng để đặt OBB.
     */
    fun tryCopyObbFromExtract(
        extractRoot: File,
        packageName: String,
        manifestExpansionPaths: List<String>,
    ): XapkObbCopyResult {
        // The total is counted before anything is copied.
        val inZip = countObbFilesInExtract(extractRoot)
        // The nested-tree pass runs even when packageName is blank, because it takes each package
        // from folder names instead.
        var copied = copyFromNestedAndroidObbTree(extractRoot)

        val pkg = packageName.trim()
        // With a blank package only the nested tree can be placed, so the counts return here.
        if (pkg.isEmpty()) {
            if (inZip > 0 && copied < inZip) {
                Log.w(
                    TAG,
                    "OBB in archive=$inZip copied=$copied empty packageName",
                )
            }
            return XapkObbCopyResult(copied, inZip)
        }

        val obbBase = File(Environment.getExternalStorageDirectory(), "Android/obb")
        val obbDir = File(obbBase, pkg)
        try {
            // Rejects a name such as "../x" whose canonical path leaves Android/obb, since the
            // target must be a strict descendant of the base.
            if (!isInsideDir(obbDir, obbBase)) {
                Log.w(TAG, "Invalid packageName for obb dir: $pkg")
                return XapkObbCopyResult(copied, inZip)
            }
            // mkdirs can return false if the directory appeared in the meantime, so isDirectory is
            // checked again before giving up.
            if (!obbDir.isDirectory && !obbDir.mkdirs() && !obbDir.isDirectory) {
                Log.w(
                    TAG,
                    "Cannot create obb dir=${obbDir.absolutePath} (API ${Build.VERSION.SDK_INT})",
                )
                return XapkObbCopyResult(copied, inZip)
            }
        } catch (e: Exception) {
            Log.w(TAG, "mkdir obb dir failed", e)
            return XapkObbCopyResult(copied, inZip)
        }

        // Holds canonical files, so one file reached by two spellings is copied once and the later
        // sweep skips it. For example, "a/main.1.com.x.obb" and "a\\main.1.com.x.obb" resolve
        // alike, and add returns false the second time.
        val fromManifest = mutableSetOf<File>()
        for (raw in manifestExpansionPaths) {
            val rel = raw.trim().replace('\\', '/')
            val src = File(extractRoot, rel)
            // Skips paths that escape extractRoot, and paths under Android/obb/<pkg>/ that the
            // nested-tree pass already handled.
            if (!isInsideDir(src, extractRoot) || isUnderZipAndroidObbPackageDir(src, extractRoot)) continue
            if (src.isFile && src.extension.equals("obb", ignoreCase = true) && fromManifest.add(src.canonicalFile)) {
                copied += copyOne(src, obbDir)
            }
        }

        /** Mọi file .obb trong trích lục không phải layout ZIP Android/obb/<pkg>/... — tránh copy trùng. */
        extractRoot.walkTopDown()
            .filter { it.isFile && it.extension.equals("obb", ignoreCase = true) }
            .filter { !isUnderZipAndroidObbPackageDir(it, extractRoot) && it.canonicalFile !in fromManifest }
            .forEach { f ->
                copied += copyOne(f, obbDir)
            }

        // Only a shortfall is logged.
        if (inZip > 0 && copied < inZip) {
            // Fires when, say, inArchive=3 and copied=2 because one copyTo threw.
            Log.w(
                TAG,
                "OBB copy incomplete: inArchive=$inZip copied=$copied " +
                    "API=${Build.VERSION.SDK_INT} pkg=$pkg",
            )
        }
        return XapkObbCopyResult(copied, inZip)
    }

    /**
     * ZIP thường có sẵn `Android/obb/<package>/file.obb` khớp layout đầy đủ.
     */
    private fun copyFromNestedAndroidObbTree(extractRoot: File): Int {
        // Matched in any case, as isUnderZipAndroidObbPackageDir does, e.g. "android/OBB".
        val source = extractRoot.listFiles()?.firstOrNull { it.name.equals("Android", ignoreCase = true) }
            ?.listFiles()?.firstOrNull { it.name.equals("obb", ignoreCase = true) } ?: return 0
        // Names are matched ignoring case; if several match, only the first one listed is used.
        if (!source.isDirectory) return 0
        val externalRoot = Environment.getExternalStorageDirectory()
        var total = 0
        // Each subfolder name is treated as a package with its own checked target. A failure for
        // one package skips only that package.
        source.listFiles()?.filter { it.isDirectory }?.forEach { pkgDir ->
            val pkg = pkgDir.name.trim()
            if (pkg.isEmpty()) return@forEach
            val obbBase = File(externalRoot, "Android/obb")
            val obbDir = File(obbBase, pkg)
            try {
                if (!isInsideDir(obbDir, obbBase)) {
                    return@forEach
                }
                if (!obbDir.isDirectory && !obbDir.mkdirs() && !obbDir.isDirectory) {
                    return@forEach
                }
            } catch (_: Exception) {
                return@forEach
            }
            // Only .obb files directly inside the package folder are copied here.
            pkgDir.listFiles()?.filter { it.isFile && it.extension.equals("obb", true) }?.forEach { obb ->
                total += copyOne(obb, obbDir)
            }
        }
        return total
    }

    /** true nếu file nằm dưới `Android/obb/<một segment>/...` trong cây trích (trùng với mục đích copy tree). */
    internal fun isUnderZipAndroidObbPackageDir(file: File, extractRoot: File): Boolean {
        return try {
            val rootCanon = extractRoot.canonicalFile
            val fileCanon = file.canonicalFile
            // The trailing separator stops a sibling such as "rootx" from matching "root".
            val prefix = rootCanon.absolutePath + File.separator
            if (!fileCanon.absolutePath.startsWith(prefix)) return false
            val rel = fileCanon.absolutePath.substring(prefix.length).replace('\\', '/').lowercase()
            if (!rel.startsWith("android/obb/")) return false
            val after = rel.removePrefix("android/obb/")
            after.contains('/')
        } catch (_: Exception) {
            false
        }
    }

    /**
     * True only for a strict descendant: base itself fails because its path lacks the trailing
     * separator. Errors count as outside.
     */
    private fun isInsideDir(child: File, base: File): Boolean {
        return try {
            val prefix = base.canonicalFile.absolutePath + File.separator
            child.canonicalFile.absolutePath.startsWith(prefix)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The target keeps the source name and replaces any existing file. Returning 1 or 0 lets
     * callers sum successes.
     */
    private fun copyOne(src: File, obbDir: File): Int {
        return try {
            src.copyTo(File(obbDir, src.name), overwrite = true)
            1
        } catch (e: Exception) {
            Log.w(TAG, "copy OBB failed ${src.name} → ${obbDir.absolutePath}", e)
            0
        }
    }
}
