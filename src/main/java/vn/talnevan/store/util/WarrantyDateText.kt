/*
 * Parses warranty dates in three strict formats into Date and formats them back as dd/MM/yyyy or
 * yyyy-MM-dd. This includes the expiry date, one year after activation. All methods share the
 * formatter instances held as fields of this object.
 */
package vn.talnevan.store.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Chuẩn hóa ngày từ panel bảo hành (dd/MM/yyyy, yyyy-MM-dd, yyyyMMdd) và tạo các giá trị cho form Talnevan.
 */
object WarrantyDateText {
    /**
     * Non-lenient parsing rejects out-of-range values such as 31/02/2024 instead of rolling them
     * into the next month.
     */
    private val isoDash = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    private val compactYmd = SimpleDateFormat("yyyyMMdd", Locale.US).apply { isLenient = false }
    private val vnSlash = SimpleDateFormat("dd/MM/yyyy", Locale.US).apply { isLenient = false }
    /**
     * Lenient by default, but it is only ever used for formatting, never parsing.
     */
    private val displayOut = SimpleDateFormat("dd/MM/yyyy", Locale.US)

    fun parseToDate(raw: String): Date? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        // Each format is tried in turn and the first successful parse is returned. A
        // ParseException falls through to the next format, and null comes back if none matches.
        for (f in listOf(vnSlash, isoDash, compactYmd)) {
            try {
                return f.parse(t)
            } catch (_: ParseException) {
            }
        }
        return null
    }

    /** dd/MM/yyyy khi parse được; nếu không thì trả về chuỗi gốc (trim). */
    fun formatDisplay(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val t = raw.trim()
        // Unparseable text comes back trimmed but otherwise unchanged, e.g. "unknown" stays
        // "unknown".
        val d = parseToDate(t) ?: return t
        // E.g. "2024-03-05" becomes "05/03/2024".
        return displayOut.format(d)
    }

    /** dd/MM/yyyy. */
    fun formatWebSubmit(date: Date): String = displayOut.format(date)

    /** yyyy-MM-dd. */
    fun formatWebSubmitIso(date: Date): String = isoDash.format(date)

    /**
     * Ngày hết hạn: +1 năm từ `dateActiveField`; nếu không parse được thì dùng ngày hiện tại làm gốc.
     * Trả về dd/MM/yyyy.
     */
    fun addOneYearWebSubmit(dateActiveField: String): String {
        // Unparseable input falls back to the current time, so the result is never empty.
        val base = parseToDate(dateActiveField) ?: Date()
        val cal = Calendar.getInstance().apply {
            time = base
            // Calendar clamps the day when it would not exist: 29/02/2024 becomes 28/02/2025.
            add(Calendar.YEAR, 1)
        }
        return displayOut.format(cal.time)
    }

    /** +1 năm, trả về yyyy-MM-dd. */
    fun addOneYearWebSubmitIso(dateActiveField: String): String {
        // Same calculation as addOneYearWebSubmit, formatted as ISO instead.
        val base = parseToDate(dateActiveField) ?: Date()
        val cal = Calendar.getInstance().apply {
            time = base
            add(Calendar.YEAR, 1)
        }
        return isoDash.format(cal.time)
    }
}
