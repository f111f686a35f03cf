package vn.talnevan.store.util

import java.util.regex.Pattern

/**
 * Xử lý đoạn văn bản bọc trong `<copy>…</copy>` trên mô tả chi tiết: nhận diện thẻ,
 * bỏ thẻ và tách văn bản thành các đoạn thường / đoạn sao chép.
 */
object DetailDescriptionCopyMarkup {

    /**
     * Case-insensitive and lazy, so each <copy> closes at the nearest </copy>; [\s\S] lets a block
     * span line breaks. Tags cannot nest: an inner <copy> becomes part of the outer block's text.
     */
    private val COPY_PATTERN = Pattern.compile("(?i)<copy>([\\s\\S]*?)</copy>")

    fun containsCopyMarkup(text: String): Boolean = COPY_PATTERN.matcher(text).find()

    /** Bỏ toàn bộ thẻ `<copy>`, giữ phần chữ bên trong. */
    fun stripCopyTags(text: String): String {
        // Returns the same instance untouched when there is no tag, so no builder is allocated.
        if (!COPY_PATTERN.matcher(text).find()) return text
        val sb = StringBuilder(text.length)
        var lastEnd = 0
        val m = COPY_PATTERN.matcher(text)
        while (m.find()) {
            sb.append(text, lastEnd, m.start())
            sb.append(m.group(1).orEmpty())
            lastEnd = m.end()
        }
        sb.append(text, lastEnd, text.length)
        return sb.toString()
    }

    /** Tách văn bản thành các đoạn thường và đoạn nằm trong thẻ `<copy>`, theo thứ tự xuất hiện. */
    fun parseSegments(text: String): List<Segment> {
        val out = mutableListOf<Segment>()
        val m = COPY_PATTERN.matcher(text)
        var lastEnd = 0
        while (m.find()) {
            // An empty gap between adjacent blocks yields no Plain segment, so Plain text is never
            // empty.
            if (m.start() > lastEnd) {
                val plain = text.substring(lastEnd, m.start())
                if (plain.isNotEmpty()) out.add(Segment.Plain(plain))
            }
            // A Copy segment can be empty, e.g. "<copy></copy>" gives Copy("").
            out.add(Segment.Copy(m.group(1).orEmpty()))
            lastEnd = m.end()
        }
        if (lastEnd < text.length) {
            val tail = text.substring(lastEnd)
            if (tail.isNotEmpty()) out.add(Segment.Plain(tail))
        }
        // Empty input gives an empty list; "a<copy>b</copy>c" gives Plain("a"), Copy("b"),
        // Plain("c").
        return out
    }

    sealed interface Segment {
        data class Plain(val text: String) : Segment
        data class Copy(val text: String) : Segment
    }
}
