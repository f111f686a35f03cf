/*
 * Stores the warranty lookup text in a private SharedPreferences file and reads it back, falling
 * back to the older separate IMEI and phone keys. save writes the new key and removes the old
 * ones, so after one save only lookup_query is left. loadInto and peekSavedLookupQuery use the
 * same fallback order.
 */
package vn.talnevan.store.util

import android.content.Context
import android.widget.EditText

object WarrantyFormPrefs {
    private const val PREF = "warranty_form"
    private const val K_LOOKUP_QUERY = "lookup_query"
    /** Key cũ — vẫn đọc khi người dùng cập nhật từ bản trước. */
    private const val K_MANUAL_IMEI = "manual_imei"
    private const val K_MANUAL_PHONE = "manual_phone"

    fun loadInto(context: Context, lookupField: EditText) {
        val p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A null default tells an absent key apart from a stored value. Whitespace-only values
        // count as empty.
        val saved = p.getString(K_LOOKUP_QUERY, null)?.trim().orEmpty()
        if (saved.isNotEmpty()) {
            lookupField.setText(saved)
            // Returning here makes the legacy keys irrelevant once a new value exists.
            return
        }
        val imei = p.getString(K_MANUAL_IMEI, "")?.trim().orEmpty()
        val phone = p.getString(K_MANUAL_PHONE, "")?.trim().orEmpty()
        lookupField.setText(
            when {
                // When both legacy values exist, the IMEI wins. The phone is used only when the
                // IMEI is empty.
                imei.isNotEmpty() && phone.isNotEmpty() -> imei
                imei.isNotEmpty() -> imei
                phone.isNotEmpty() -> phone
                else -> ""
            },
        )
    }

    /**
     * A null lookup is stored as "". Because the legacy keys are removed in the same edit, later
     * reads then return "". apply writes asynchronously.
     */
    fun save(context: Context, lookup: String?) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(K_LOOKUP_QUERY, lookup?.trim().orEmpty())
            .remove(K_MANUAL_IMEI)
            .remove(K_MANUAL_PHONE)
            .apply()
    }

    /** Đọc lookup_query đã lưu; nếu trống thì dùng key cũ, không có thì trả về chuỗi rỗng. */
    fun peekSavedLookupQuery(context: Context): String {
        // Same fallback as loadInto, but returns the string instead of filling a view.
        val p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val saved = p.getString(K_LOOKUP_QUERY, null)?.trim().orEmpty()
        if (saved.isNotEmpty()) return saved
        val imei = p.getString(K_MANUAL_IMEI, "")?.trim().orEmpty()
        val phone = p.getString(K_MANUAL_PHONE, "")?.trim().orEmpty()
        return when {
            imei.isNotEmpty() && phone.isNotEmpty() -> imei
            imei.isNotEmpty() -> imei
            phone.isNotEmpty() -> phone
            else -> ""
        }
    }

    fun clearAll(context: Context) {
        // Removes every key in this file, legacy ones included.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
