package vn.talnevan.store.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import java.util.Locale
import java.util.regex.Pattern
import vn.talnevan.store.R

/**
 * Định dạng kết quả tra cứu bảo hành — nhãn «label:» màu xám, nội dung màu chữ thân.
 */
object WarrantyResultDisplayFormatter {

    private val reIsoDate = Pattern.compile("""^\d{4}-\d{2}-\d{2}$""")
    private val reCompactYmd = Pattern.compile("""^\d{8}$""")

    /** Các dòng tiêu đề bị bỏ qua khi hiển thị. */
    private val skipHeadingLines = setOf(
        "thông tin bảo hành",
        "tra cứu bảo hành",
        "thông tin bảo hành sản phẩm",
    )

    /** Chuỗi thô có thể là HTML hoặc đã là text → text thuần, đã trim. */
    fun plainFromHtmlOrText(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        // Only input containing '<' goes through the HTML parser; non-breaking spaces it produces
        // become plain spaces before trimming.
        return if (s.contains('<')) {
            HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                .replace('\u00A0', ' ')
                .trim()
        } else {
            s
        }
    }

    /**
     * Mỗi dòng logic: tách label/value theo dấu `:` đầu tiên (mỗi dòng tối đa một cặp).
     * Bỏ dòng trống và dòng tiêu đề; các khối cách nhau một dòng trống.
     */
    fun formatResultBody(context: Context, raw: String): CharSequence {
        val text = plainFromHtmlOrText(raw)
        if (text.isEmpty()) return ""
        val labelColor = ContextCompat.getColor(context, R.color.text_secondary)
        val valueColor = ContextCompat.getColor(context, R.color.text_body_neutral)
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val sb = SpannableStringBuilder()
        for (line in lines) {
            // Headings are matched case-insensitively after trimming, so "Thông tin bảo hành" is
            // dropped too.
            if (line.lowercase(Locale.ROOT) in skipHeadingLines) continue
            val colon = line.indexOf(':')
            // The colon must sit after the first character and before the last, so lines like ":x"
            // or "Label:" stay whole instead of producing an empty label or value.
            if (colon in 1 until line.lastIndex) {
                // The label keeps its trailing colon, e.g. "Ngày mua: 20240115" gives label "Ngày
                // mua:" and value "20240115".
                val labelPart = line.substring(0, colon + 1).trim()
                val valuePart = line.substring(colon + 1).trim()
                val valueDisplay = formatDateLikeValueForDisplay(valuePart)
                val s0 = sb.length
                sb.append(labelPart)
                sb.setSpan(
                    ForegroundColorSpan(labelColor),
                    s0,
                    sb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                sb.append("\n")
                val s1 = sb.length
                sb.append(valueDisplay)
                sb.setSpan(
                    ForegroundColorSpan(valueColor),
                    s1,
                    sb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                sb.append("\n\n")
            } else {
                val s0 = sb.length
                sb.append(line)
                sb.setSpan(
                    ForegroundColorSpan(valueColor),
                    s0,
                    sb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                sb.append("\n\n")
            }
        }
        var end = sb.length
        // Each block ends with "\n\n", so trailing newlines and spaces are cut to leave no blank
        // space after the last block.
        while (end > 0 && (sb[end - 1] == '\n' || sb[end - 1] == ' ')) end--
        if (end < sb.length) sb.delete(end, sb.length)
        return sb
    }

    /** Định dạng lại giá trị dạng ngày ISO hoặc yyyyMMdd liền qua [WarrantyDateText]; giá trị khác giữ nguyên. */
    private fun formatDateLikeValueForDisplay(value: String): String {
        val t = value.trim()
        if (t.isEmpty()) return t
        // Only whole-value dates in yyyy-MM-dd or eight-digit form are reformatted; any other text
        // passes through unchanged.
        if (!reCompactYmd.matcher(t).matches() && !reIsoDate.matcher(t).matches()) {
            return t
        }
        return WarrantyDateText.formatDisplay(t)
    }
}
