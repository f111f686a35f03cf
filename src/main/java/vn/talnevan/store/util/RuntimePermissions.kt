package vn.talnevan.store.util

import android.Manifest
import android.os.Build

object RuntimePermissions {
    /** Shared-storage permissions, needed only up to Android 9 (scoped storage from Android 10). */
    fun legacyStoragePermissionsIfNeeded(): List<String> =
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            emptyList()
        }
}
