/*
 * Reports whether a warranty result is cached. It checks the saved lookup text if there is one,
 * otherwise the candidates derived from the device.
 */
package vn.talnevan.store.util

import android.content.Context

object WarrantyBrowseHelper {

    /** Thứ tự: lookup_query đã lưu, nếu trống thì các ứng viên từ DeviceInfoReader. */
    fun lookupKeysForCacheCheck(context: Context): List<String> {
        val peek = WarrantyFormPrefs.peekSavedLookupQuery(context).trim()
        return if (peek.isNotEmpty()) {
            listOf(peek)
        } else {
            DeviceInfoReader.warrantyLookupCandidates(context)
        }
    }

    /**
     * any stops at the first key that has a cached result.
     */
    fun hasCachedWarrantyInfo(context: Context): Boolean =
        lookupKeysForCacheCheck(context).any { WarrantyResultCache.get(context, it) != null }
}
