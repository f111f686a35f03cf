package vn.talnevan.store.util

/**
 * So sánh bản store đang listing với phiên bản trên máy.
 * [installedCode] < 0: không báo bản mới.
 */
object StoreVsInstalledVersion {

    fun storeOffersNewerBuild(
        installedCode: Long,
        storeCode: Long,
        installedName: String?,
        storeName: String?,
    ): Boolean {
        // A negative installed code means no newer build is ever reported.
        if (installedCode < 0L) return false
        if (storeCode > installedCode) return true
        if (storeCode < installedCode) return false
        // The version name decides only when both codes are equal.
        return VersionNameComparator.compare(storeName, installedName) > 0
    }
}
