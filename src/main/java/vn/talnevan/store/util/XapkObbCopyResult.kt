package vn.talnevan.store.util

import android.os.Build

/**
 * Copy warning only applies from API 29 onward; a zero count in the archive never warns.
 */
data class XapkObbCopyResult(
    val copiedCount: Int,
    val obbFilesInArchive: Int,
) {
    /** True on Android 10+ when the archive listed OBB files but fewer of them were copied. */
    fun shouldWarnIncompleteOrBlockedCopy(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            obbFilesInArchive > 0 && copiedCount < obbFilesInArchive
}
