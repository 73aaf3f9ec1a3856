package com.tcc.browser

import android.graphics.Color

/** Đọc màu chủ đề từ lệnh CSS nhỏ ("#1d4ed8", "rgb(29,78,216)"). */
object Mau {
    /** Parse một chuỗi màu CSS thông dụng ra int, hoặc null nếu không nhận ra. */
    fun tuCss(s: String): Int? {
        val t = s.trim().lowercase()
        if (t.startsWith("#")) {
            val hex = t.drop(1)
            // Only 6-digit hex is read, so "#fff" or an 8-digit form returns null.
            if (hex.length == 6) hex.toLongOrNull(16)?.let { v ->
                return Color.rgb(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
            }
            return null
        }
        // "rgba(29,78,216,0.5)" splits into [29, 78, 216, 0.5]. Percentages fail to parse and are
        // skipped.
        val m = Regex("[rgba(), ]+").split(t).mapNotNull { it.toDoubleOrNull() }
        if (m.size < 3) return null
        if (m.size >= 4 && m[3] == 0.0) return null   // trong suốt → không ăn
        // Each channel is clamped to 0..255. Any nonzero alpha is ignored.
        return Color.rgb(m[0].toInt().coerceIn(0, 255), m[1].toInt().coerceIn(0, 255), m[2].toInt().coerceIn(0, 255))
    }

    /** Độ sáng (0..1, hệ số BT.709). */
    fun doSang(c: Int): Double =
        (0.2126 * Color.red(c) + 0.7152 * Color.green(c) + 0.0722 * Color.blue(c)) / 255.0
}
